/*
 * Payment client that adds a network check before each navigation. When offline, it stops the
 * load, shows the shared network alert and blocks the navigation. When online, the default
 * decision applies; other events keep the base behaviour.
 */
package com.sj4399.pay.wigdet;

import android.webkit.WebView;

import com.sj4399.pay.internal.SdkUtils;

class PayWebClient extends BaseWebViewClient {
    final WebPayDialog webPayDialog;

    PayWebClient(WebPayDialog dialog) {
        super(dialog);
        webPayDialog = dialog;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // Writes every navigated URL to standard output.
        System.out.println("-PayWebClient-shouldOverrideUrlLoading----" + url);
        if (!SdkUtils.isNetworkAvailable(webPayDialog.getContext())) {
            if (webPayDialog.webView != null) {
                webPayDialog.webView.stopLoading();
            }
            webPayDialog.showNetworkError(webPayDialog);
            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        return handled;
    }

}
