package com.sj4399.pay.settings.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.sj4399.pay.model.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class UserCenterWebClient extends DialogWebViewClient {

	final UserCenterDialog dialog2;

	UserCenterWebClient(UserCenterDialog dialog) {
		super(dialog);
		this.dialog2 = dialog;
	}


	private void handleResult(String url) {
		String strs = null;
		try {
			strs = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			strs = URLDecoder.decode(url);
		}
		String result = strs.replace("http://www.portal.example/?", "");
		int q = result.indexOf("result=success");
		if (q != -1) {
			if (dialog2.action.equals("doChangePwd")) {
				LoginManager.getInstance().logout();

				final ConfirmDialog dialog = new ConfirmDialog(dialog2.getContext());
				dialog.showOkOnly("密码修改成功，将退出游戏");
				dialog.setListener(new ExitCallback(this, dialog));
				dialog.show();
			}

			if (dialog2.action.equals("doBoundPhone")) {
				dialog2.webView.loadUrl(dialog2.buildUrl());
			}


		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (url.startsWith("http://www.portal.example/?")) {
			if (dialog2.webView != null) {
				dialog2.webView.stopLoading();
			}
			handleResult(url);
			if (dialog2.loadingDialog.isShowing()) {
				dialog2.loadingDialog.dismiss();
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (url.startsWith("sms:")) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			dialog2.context.startActivity(sendIntent);
			result = true;
		}
		return result;
	}
}
