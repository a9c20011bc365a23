/*
 * Exposed to page JavaScript by WebPayDialog. Its methods run on a WebView thread, so they only
 * post messages to payResultHandler, which acts on its own thread. close posts what 1 (finish);
 * payResult posts what 0 together with the JSON text.
 */
package com.sj4399.pay.wigdet;

import android.webkit.JavascriptInterface;

public class JsBridge {
    final WebPayDialog webPayDialog;

    public JsBridge(WebPayDialog dialog) {
        webPayDialog = dialog;
    }

    /**
     * 关闭webView
     */
    @JavascriptInterface
    public void close() {
        webPayDialog.sendHandlerMessage(webPayDialog.payResultHandler, 1, null);
    }

    /**
     * 支付结果
     *
     * @param json 支付结果
     */
    @JavascriptInterface
    public void payResult(String json) {
        webPayDialog.sendHandlerMessage(webPayDialog.payResultHandler, 0, json);
    }
}
