/*
 * WebView callbacks that drive BaseDialog's loading state. A page start shows the spinner and arms
 * the timeout. A finish hides the spinner, reveals the close button and disarms the timeout.
 * Network or load errors lead to the single network alert.
 */
package com.sj4399.pay.settings.widget;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sj4399.pay.internal.SdkUtils;

/**
 * Description:网络请求处理事件
 * 
 */
public class DialogWebViewClient extends WebViewClient {
	final BaseDialog baseDialog;

	/**
	 * Description:构造
	 * 
	 * @param dialog
	 */
	protected DialogWebViewClient(BaseDialog dialog) {
		this.baseDialog = dialog;
	}

	public void onLoadResource(WebView view, String url) {
		// Checked for each resource, so losing the connection mid-page stops the load and shows
		// the alert.
		if (!SdkUtils.isNetworkAvailable(this.baseDialog.getContext())) {
			if (this.baseDialog.webView != null) {
				this.baseDialog.webView.stopLoading();
			}
			this.baseDialog.showNetworkError(this.baseDialog);
		}
	}

	public void onPageFinished(WebView view, String url) {
		if (this.baseDialog.loadingDialog.isShowing()) {
			this.baseDialog.loadingDialog.dismiss();
		}
		if (!this.baseDialog.closeButton.isShown()) {
			this.baseDialog.closeButton.setVisibility(View.VISIBLE);
		}
		this.baseDialog.cancelTimeout();
	}

	public void onPageStarted(WebView view, String url,
			Bitmap favicon) {
		if (!this.baseDialog.loadingDialog.isShowing()) {
			this.baseDialog.loadingDialog.show();
		}
		this.baseDialog.startTimeout(url);
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Swaps the failed page for the empty blankHtml before the alert appears.
		this.baseDialog.webView.loadDataWithBaseURL(null, this.baseDialog.blankHtml,
				"text/html", "UTF-8", null);
		this.baseDialog.showNetworkError(this.baseDialog);
	}

	public void onReceivedSslError(WebView view,
			SslErrorHandler handler, SslError error) {
		// Any certificate error cancels the request, so the page does not load.
		handler.cancel();
	}

	public boolean shouldOverrideUrlLoading(WebView view,
			String url) {
		// Default handling, so links load inside this WebView.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
