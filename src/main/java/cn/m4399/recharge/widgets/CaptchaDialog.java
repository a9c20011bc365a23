/*
 * Presents a captcha with an image, a text field for the answer, a message line, and OK, cancel
 * and refresh buttons. It is centered and is not closed by outside touches. The caller shows the
 * image with setCodeImage, reads the answer with getInput and clears it with clearInput. OK and
 * cancel only dismiss by default, and the refresh button does nothing until setRefreshListener
 * supplies a handler.
 */
package cn.m4399.recharge.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.support.ResourceHelper;

public class CaptchaDialog extends Dialog
{
    // 输入验证码框
    EditText editText;
    // 确定按钮
    Button okButton;
    // 取消按钮
    Button cancelButton;
    // 刷新按钮
    Button refreshButton;
    // 显示验证码图片
    ImageView codeImage;
    // 文本
    TextView messageText;
    
    /**
     * style is the dialog's theme. Default listeners are attached here; the refresh button has none
     * until setRefreshListener is called.
     */
    public CaptchaDialog(Context context, int style)
    {
        super(context, style);
        
        // 用xml生成的界面
        setContentView(ResourceHelper.getLayoutId("m4399_rec_dialog_id_verifiy"));
        Window window = getWindow();
        
        WindowManager.LayoutParams params = window.getAttributes();
        // Only the gravity on the window's existing attributes changes; setAttributes applies it
        // so the dialog is centered.
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        
        setCanceledOnTouchOutside(false);
        
        codeImage = (ImageView) findViewById(ResourceHelper.getViewId("id_code"));
        editText = (EditText) findViewById(ResourceHelper.getViewId("id_edittext"));
        messageText = (TextView) findViewById(ResourceHelper.getViewId("id_message"));
        
        cancelButton = (Button) findViewById(ResourceHelper.getViewId("id_cancel"));
        // The listener fields are initialized right after super returns and before this
        // constructor body runs, so they are already non-null here.
        cancelButton.setOnClickListener(cancelClickListener);
        okButton = (Button) findViewById(ResourceHelper.getViewId("id_ok"));
        okButton.setOnClickListener(okClickListener);
        
        refreshButton = (Button) findViewById(ResourceHelper.getViewId("id_refresh"));
    }
    
    public void setOkListener(View.OnClickListener listener)
    {
        // This replaces the default dismissing handler, so the caller's listener must call dismiss
        // itself if the dialog should close.
        okButton.setOnClickListener(listener);
    }
    
    public void setRefreshListener(View.OnClickListener listener)
    {
        refreshButton.setOnClickListener(listener);
    }
    
    /**
     * 对话框中确定按钮点击事件
     */
    View.OnClickListener okClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };
    
    /**
     * 对话框中取消按钮点击事件
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };
    
    /**
     * 对话框中刷新验证码点击事件
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            refresh();
        }
    };
    
    public void setCodeImage(Bitmap bitmap)
    {
        // A null bitmap is ignored, and the previous image stays in place.
        if (bitmap != null)
        {
            codeImage.setImageBitmap(bitmap);
        }
    }
    
    private void refresh()
    {
        
    }
    
    /**
     * 获取输入框中的验证码字符串
     */
    public String getInput()
    {
        // Returns the text exactly as typed, with no trimming; an empty field gives an empty
        // string.
        return editText.getText().toString();
    }
    
    /**
     * 清除输入框中内容
     */
    public void clearInput()
    {
        editText.setText("");
    }
    
    public void setMessageVisibility(int visibility)
    {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE.
        messageText.setVisibility(visibility);
    }
    
}
