/*
 * Offers to install a payment service APK that ships in the app's assets. When OK is pressed, the
 * asset is copied into the app's private files directory, made readable by all, and handed to the
 * package installer through a view intent. If the copy fails, a short failure toast is shown
 * instead, and the dialog is dismissed either way. The cancel button has no handler until
 * setCancelListener is called.
 */
package cn.m4399.recharge.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.m4399.recharge.support.ResourceHelper;

/**
 * 支付宝安全支付服务程序的安装窗口
 */
public class AlipayInstallDialog extends Dialog
{
    
    private String apkName = "alipay_msp.apk";
    private String apkPath;
    Button cancelButton;
    Button okButton;
    
    public AlipayInstallDialog(final Context context, int layout, int style)
    {
        super(context, style);
        // The path is resolved once here and used by both the copy and the installer intent, so
        // both refer to the same file.
        apkPath = context.getFileStreamPath(apkName).getAbsolutePath();
        // 生成界面
        setContentView(layout);
        
        setCanceledOnTouchOutside(false);
        
        cancelButton = (Button) findViewById(ResourceHelper.getViewId("ist_cancel"));
        okButton = (Button) findViewById(ResourceHelper.getViewId("ist_ok"));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if (copyApkFromAssets(context, apkName, apkPath))
                {
                    dismiss();
                    launchInstaller(context);
                }
                else
                {
                    Toast.makeText(context, ResourceHelper.getStringResId("ist_fail"),
                        Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
            
        });
    }
    
    public void setCancelListener(View.OnClickListener listener)
    {
        cancelButton.setOnClickListener(listener);
    }
    
    private boolean copyApkFromAssets(Context context, String fileName,
        String path)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            is = context.getAssets().open(fileName);
            File file = new File(path);
            // createNewFile does nothing if the file already exists; FileOutputStream then
            // truncates it, so an earlier copy is overwritten.
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the i bytes actually read.
            while ((i = is.read(temp)) > 0)
            {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            // The file must be readable by all users so the installer, which runs as another app,
            // can open it from this private directory.
            file.setReadable(true, false);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    private void launchInstaller(Context context)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.fromFile(new File(apkPath)),
            "application/vnd.android.package-archive");
        context.startActivity(i);
    }
    
}
