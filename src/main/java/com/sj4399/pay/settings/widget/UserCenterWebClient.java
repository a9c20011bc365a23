/*
 * Web client for the user-centre dialog that intercepts navigation to a fixed result URL prefix,
 * stops that load, and acts on a success result according to the dialog's action. A password
 * change logs out and offers an exit that kills the process; a phone binding reloads the home
 * page. sms: links are handed to the system instead of loading in the web view.
 */
package com.sj4399.pay.settings.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.sj4399.pay.model.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class UserCenterWebClient extends DialogWebViewClient {

	final UserCenterDialog userCenterDialog;

	UserCenterWebClient(UserCenterDialog dialog) {
		super(dialog);
		this.userCenterDialog = dialog;
	}


	/**
	 * Decodes the URL as UTF-8, falling back to the platform-default decoder. It strips the
	 * prefix, then looks for "result=success" anywhere in the rest. Both action checks run
	 * independently.
	 */
	private void handleResult(String url) {
		String decodedUrl = null;
		try {
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			decodedUrl = URLDecoder.decode(url);
		}
		String result = decodedUrl.replace("http://www.portal.example/?", "");
		int successIndex = result.indexOf("result=success");
		if (successIndex != -1) {
			if (userCenterDialog.action.equals("doChangePwd")) {
				LoginManager.getInstance().logout();

				final ConfirmDialog dialog = new ConfirmDialog(userCenterDialog.getContext());
				dialog.showOkOnly("密码修改成功，将退出游戏");
				dialog.setListener(new ExitCallback(this, dialog));
				dialog.show();
			}

			if (userCenterDialog.action.equals("doBoundPhone")) {
				userCenterDialog.webView.loadUrl(userCenterDialog.buildUrl());
			}


		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Intercepting in onPageStarted stops the result page before it loads. The loading dialog
		// is closed afterwards because this load never finishes.
		if (url.startsWith("http://www.portal.example/?")) {
			if (userCenterDialog.webView != null) {
				userCenterDialog.webView.stopLoading();
			}
			handleResult(url);
			if (userCenterDialog.loadingDialog.isShowing()) {
				userCenterDialog.loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Returning true for sms: URLs stops the web view from loading them after the system view
	 * intent starts; every other URL returns false and loads normally.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (url.startsWith("sms:")) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			userCenterDialog.context.startActivity(sendIntent);
			result = true;
		}
		return result;
	}
}
