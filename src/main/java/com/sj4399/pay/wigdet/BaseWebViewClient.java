/*
 * Links WebView page events to the dialog's spinner, timeout timer and network alert. A page start
 * shows the spinner and starts the timer. A finished page hides the spinner, reveals the close
 * button and cancels the timer. A load error swaps in a blank page and raises the alert;
 * subclasses call super to keep this behaviour.
 */
package com.sj4399.pay.wigdet;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sj4399.pay.internal.SdkUtils;

public class BaseWebViewClient extends WebViewClient {
    final BaseWebDialog dialog;

    protected BaseWebViewClient(BaseWebDialog baseWebDialog) {
        dialog = baseWebDialog;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Checked on every resource request, so losing the connection mid-load stops the page;
        // errorShown collapses repeated calls into a single alert.
        if (!SdkUtils.isNetworkAvailable(dialog.getContext())) {
            if (dialog.webView != null) {
                dialog.webView.stopLoading();
            }
            dialog.showNetworkError(dialog);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.loadingDialog.isShowing()) {
            dialog.loadingDialog.dismiss();
        }
        // The close button first appears once any page has finished loading.
        if (!dialog.closeButton.isShown()) {
            dialog.closeButton.setVisibility(View.VISIBLE);
        }
        dialog.cancelTimeoutTimer();

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!dialog.loadingDialog.isShowing()) {
            dialog.loadingDialog.show();
        }
        dialog.startTimeoutTimer(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // 加载空白页面
        dialog.webView.loadDataWithBaseURL(null, dialog.blankPage, "text/html", "UTF-8", null);
        // The blank page is requested before the alert is shown, so the failed content is replaced
        // behind the alert.
        dialog.showNetworkError(dialog);
    }

    // react the HTTPS error.
    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the request instead of proceeding with it.
        handler.cancel();
    }
}
