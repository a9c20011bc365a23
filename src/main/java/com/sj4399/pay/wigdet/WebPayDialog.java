/*
 * Loads the payment gateway with the parameters as its query string and exposes JsBridge to the
 * page. The outcome is collected through payResultHandler. The page reports through payResult.
 * JsBridge.close, the close button or the back key lead to finishWithResult, which calls
 * onComplete if a result arrived and onCancel otherwise, then dismisses.
 */
package com.sj4399.pay.wigdet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.sj4399.pay.internal.SdkUtils;

import java.util.HashMap;

public class WebPayDialog extends BaseWebDialog {
    @SuppressWarnings("unused")
    private static final String TAG = WebPayDialog.class.getSimpleName();


    private OnYjPayResultListener listener;

    /**
     * Written by PayResultHandler; paid becomes true once the page has reported, even if its JSON
     * was unusable.
     */
    String result;
    boolean paid = false;

    Handler payResultHandler = new PayResultHandler(this);

    private String payUrl;

    private JsBridge jsBridge = new JsBridge(this);

    public WebPayDialog(Context context, HashMap payParams, OnYjPayResultListener listener) {
        super(context, listener);
        this.listener = listener;
        // The query string is built once, here, so changes to payParams after construction do not
        // reach the URL.
        payUrl = "https://pay-gateway.example/pay?" + SdkUtils.toQueryString(payParams);
    }

    /**
     * Builds text like {code:10001,result:"msg"} with unquoted keys and the message inserted
     * verbatim.
     */
    final String buildResultJson(int code, String result) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("code:");
        sb.append(code);
        sb.append(",");
        sb.append("result:");
        sb.append("\"");
        sb.append(result);
        sb.append("\"");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Posts to h's thread; JsBridge calls this from the JavaScript thread.
     */
    final void sendHandlerMessage(Handler h, int what, Object data) {
        Message msg = h.obtainMessage();
        msg.what = what;
        msg.obj = data;
        msg.sendToTarget();
    }

    /**
     * paid decides which callback runs, and the dialog is dismissed in both cases.
     */
    final void finishWithResult() {
        if (paid) {
            listener.onComplete(result);
        } else {
            listener.onCancel();
        }
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page scripts reach the bridge as local_obj; it is registered before loadUrl so the first
        // page already has it.
        webView.addJavascriptInterface(jsBridge, "local_obj");
        webView.setWebViewClient(new PayWebClient(this));
        // 显示网页
        webView.loadUrl(payUrl);

        closeButton.setOnClickListener(new PayCloseClickListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        // After a payment report, back finishes at once. Otherwise back walks history first and
        // then finishes, which counts as a cancel if nothing was reported.
        if (paid && keyCode == KeyEvent.KEYCODE_BACK) {
            this.finishWithResult();
            back = true;
        } else if (webView.canGoBack()
                && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            back = true;
        } else if (!webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            this.finishWithResult();
            this.cancelTimeoutTimer();
            back = true;
        } else {
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }
}
