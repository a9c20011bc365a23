/*
 * Builds a centered progress dialog that cannot be cancelled and shows a message and a spinning
 * icon. create constructs a fresh dialog on each call and stores it in the static field. The icon
 * animation starts on window focus changes rather than at construction. showDialog and hideDialog
 * check isShowing first, so repeated calls have no further effect.
 */
package cn.m4399.recharge.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.support.ResourceHelper;

/**
 * 对系统ProgressDialog的样式修改，未作其他变动
 */
public class MyProgressDialog extends Dialog
{
    /**
     * Holds the most recently created dialog.
     */
    private static MyProgressDialog instance;
    private Context mContext;
    
    /**
     * The constructor is private, so create is the only way to obtain a dialog.
     */
    private MyProgressDialog(Context context, int theme)
    {
        super(context, theme);
        mContext = context;
    }
    
    
    /**
     * Each call replaces the shared instance.
     */
    public static MyProgressDialog create(Context context, String message)
    {
        instance = new MyProgressDialog(context, ResourceHelper.getStyleId("MyProgressDialog"));
        // The content must be set before setMessage, because setMessage looks up its text view in
        // this layout.
        instance.setContentView(ResourceHelper.getLayoutId("m4399_dialog_progress"));
        instance.setMessage(message);
        
        WindowManager.LayoutParams p = instance.getWindow().getAttributes();
        p.gravity = Gravity.CENTER;
        
        instance.setCanceledOnTouchOutside(false);
        // Both the back key and outside touches are blocked, so the dialog closes only through
        // hideDialog or dismiss.
        instance.setCancelable(false);
        
        return instance;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (instance != null)
        {
            ImageView iconImage = (ImageView) findViewById(ResourceHelper.getViewId("prg_iv"));
            // The animation is reloaded and restarted on every focus change, whether focus is
            // gained or lost.
            Animation ani =
                AnimationUtils.loadAnimation(mContext, ResourceHelper.getResourceId("m4399_rec_loading_anim", "anim"));
            iconImage.startAnimation(ani);
        }
    }
    
    /**
     * If the layout has no message text view the message is skipped silently.
     */
    public MyProgressDialog setMessage(String message)
    {
        TextView textView = (TextView) findViewById(ResourceHelper.getViewId("prg_message"));
        if (textView != null)
        {
            textView.setText(message);
        }
        return this;
    }
    
    public void showDialog()
    {
        if (isShowing() == false)
        {
            show();
        }
    }
    
    public void hideDialog()
    {
        if (isShowing())
        {
            dismiss();
        }
    }

}
