/*
 * Adds login handling on top of the base client's behaviour: it marks registration pages and
 * catches the callback address. shouldOverrideUrlLoading hands sms: links to the system and routes
 * callback navigation into onPageStarted without loading it. There the query is parsed into a
 * login result and the dialog is closed.
 */
package com.sj4399.pay.wigdet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

class LoginWebViewClient extends BaseWebViewClient {
    final LoginDialog loginDialog;

    LoginWebViewClient(LoginDialog dialog) {
        super(dialog);
        loginDialog = dialog;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // 解析登录结果
        // 当前界面为注册并授权界面
        if (url.endsWith("registerAndAuthorize.do")) {
            loginDialog.registerFlag = 1;
        }
        if (url.startsWith("http://www.login-callback.example/?")) {
            // The result is parsed and delivered before the spinner is closed, loading is stopped
            // and the dialog is dismissed.
            loginDialog.parseLoginResult(url.replace("http://www.login-callback.example/?", ""));
            if (loginDialog.loadingDialog.isShowing()) {
                loginDialog.loadingDialog.dismiss();
            }
            if (loginDialog.webView != null) {
                loginDialog.webView.stopLoading();
            }
            loginDialog.dismiss();
        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        if (url.startsWith("sms:")) {
            // sms: links open through ACTION_VIEW in whatever app handles them, using the dialog's
            // context.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            loginDialog.context.startActivity(intent);
            handled = true;
        } else if (url.startsWith("http://www.login-callback.example/?")) {
            // 登录结果在请求回调地址之前解析，令牌不经网络发出
            onPageStarted(view, url, null);
            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        return handled;

    }
}
