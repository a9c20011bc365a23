/*
 * Shows a centered dialog with a title, a message and a close button that dismisses it; outside
 * touches do not close it. The caller passes in the layout, which must contain views with the ids
 * looked up here, because setTitle, setMessage and the close handler use those views directly.
 */
package cn.m4399.recharge.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.support.ResourceHelper;

public class InstructionDialog extends Dialog
{
    /**
     * 标题
     */
    TextView titleView;
    /**
     * 内容
     */
    TextView messageView;
    /**
     * 关闭按钮
     */
    Button closeButton;
    
    public InstructionDialog(Context context, int layout, int style)
    {
        super(context, style);
        // 生成界面
        setContentView(layout);
        Window window = getWindow();
        
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        
        setCanceledOnTouchOutside(false);
        
        titleView = (TextView) findViewById(ResourceHelper.getViewId("int_title"));
        messageView = (TextView) findViewById(ResourceHelper.getViewId("instruction"));
        closeButton = (Button) findViewById(ResourceHelper.getViewId("ins_close"));
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
    
    /**
     * Overloads Dialog.setTitle(CharSequence) and writes to the layout's title view. A String
     * argument selects this method, while other CharSequence values still go to the window title.
     */
    public void setTitle(String title)
    {
        titleView.setText(title);
    }
    
    public void setMessage(String message)
    {
        messageView.setText(message);
    }
}
