/*
 * Provides a full-screen translucent dialog that hosts a WebView with a close button and a loading
 * spinner; LoginDialog and WebPayDialog build on it. onCreate creates the frame, the spinner
 * dialog, the WebView and then the close button, in that order, because the button is placed
 * inside the WebView. A page start runs a 25-second timer whose TimeoutTask posts to handler,
 * which stops the page and raises the network alert; a finished page cancels the timer. The
 * errorShown flag keeps a single alert on screen until that alert's button clears it, and
 * cancelListener is told when the user gives up.
 */
package com.sj4399.pay.wigdet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sj4399.pay.internal.ResourceUtil;
import com.sj4399.pay.internal.SdkUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must call super.onCreate before touching webView, loadingDialog or closeButton,
 * because all three are null until then.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class BaseWebDialog extends Dialog {

    protected Context context;
    // webview
    protected WebView webView;
    // 加载对话框
    protected ConfigLoadingDialog loadingDialog;
    // 白板
    String blankPage = "<html><body></body></html>";
    // 关闭按钮
    protected ImageView closeButton;
    // WebView容器
    private FrameLayout rootFrame;
    // Set by showNetworkError and cleared only by NetworkErrorClickListener, so repeated failures
    // during one outage produce a single alert.
    protected boolean errorShown = false;

    // A null timer means no timeout is pending; startTimeoutTimer and cancelTimeoutTimer set or
    // clear this field and timeoutTask together.
    private Timer timer;
    private TimerTask timeoutTask;

    private long timeoutMillis = 25 * 1000;

    // Created with the dialog, so its messages run on the thread that constructed the dialog.
    Handler handler = new BaseDialogHandler(this);

    CancelListener cancelListener;

    protected BaseWebDialog(Context context, CancelListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        cancelListener = listener;
    }

    void startTimeoutTimer(String url) {
        // A running timer is left alone, so redirects during one load do not restart the
        // countdown, and the task keeps the first URL it was given.
        if (timer == null) {
            timer = new Timer();
            timeoutTask = new TimeoutTask(this, url);
            // First run comes after timeoutMillis, then it repeats every millisecond until
            // cancelTimeoutTimer clears it.
            timer.schedule(timeoutTask, timeoutMillis, 1);
        }
    }

    private void setupWebView() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(params);
        webView = new WebView(context);
        webView.setLayoutParams(params);
        content.addView(webView);

        // 对于WebView上会出现的滚动条进行处理。
        // 垂直不显示
        webView.setVerticalScrollBarEnabled(false);
        // 水平不显示
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // 缩放开关
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(true);
        // No cache is used, so every load goes to the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setDefaultTextEncodingName("UTF-8");

        // rootFrame must already exist, which is why onCreate creates it before calling this
        // method.
        rootFrame.addView(content);

    }

    private void setupCloseButton() {
        closeButton = new ImageView(getContext());

        closeButton.setImageResource(ResourceUtil.getDrawableId("yj_dlg_close_normal"));
        // Stays hidden until BaseWebViewClient.onPageFinished reveals it.
        closeButton.setVisibility(View.INVISIBLE);
        // The button box is 48x42 dp, for example 96x84 px at density 2.0.
        int minWidth = (int) (48 * SdkUtils.getScreenDensity(context));
        int minHeight = (int) (42 * SdkUtils.getScreenDensity(context));
        RelativeLayout rlayout = new RelativeLayout(getContext());
        rlayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(minWidth, minHeight);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlayout.addView(closeButton, rparams);
        // The overlay is added inside the WebView itself so it sits over the page's top-right
        // corner; this requires setupWebView to have run first.
        webView.addView(rlayout);
    }

    private void setupLoadingDialog() {
        // The back key on the spinner is handled by CancellableLoadingDialog, which reaches back
        // into this dialog's webView.
        loadingDialog = new CancellableLoadingDialog(this, getContext());
        loadingDialog.setMessage("正在处理...");
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    protected void cancelTimeoutTimer() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled task from the queue, and nulling both fields lets the next
            // startTimeoutTimer build a fresh timer.
            timer.purge();
            timeoutTask = null;
            timer = null;
        }
    }

    // Builds an alert the user cannot cancel; its button cancels the flow and dismisses both this
    // dialog and parentDialog.
    public void showNetworkError(Dialog parentDialog) {
        if (!errorShown) {
            errorShown = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setMessage("网络异常,请检查网络!")
                    .setCancelable(false)
                    .setPositiveButton("返回游戏", new NetworkErrorClickListener(this, parentDialog));
            builder.create();
            builder.show();
        }
    }

    @Override
    public void dismiss() {
        // Relies on onCreate having created loadingDialog; the spinner is closed first so it does
        // not outlive its owner.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and flags are set before the content view is added at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootFrame = new FrameLayout(getContext());

        setupLoadingDialog();
        setupWebView();
        setupCloseButton();
        addContentView(rootFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        // The search key is consumed; every other key goes to the default Dialog handling, where
        // back cancels.
        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            back = true;// 表示拦截
            return back;
        }
        back = super.onKeyDown(keyCode, event);
        return back;
    }
}
