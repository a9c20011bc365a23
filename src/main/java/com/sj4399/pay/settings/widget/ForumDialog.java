/*
 * A BaseDialog that opens the forum page in its web view, signing the request with the current
 * user's uid and access token plus the app key and secret.
 */
package com.sj4399.pay.settings.widget;

import android.content.Context;
import android.os.Bundle;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;

public class ForumDialog extends BaseDialog {

	public ForumDialog(Context context) {
		super(context, true);
	}

	/**
	 * Reads the logged-in user from LoginManager and turns the Bundle into the query string. A
	 * missing user is not checked for here.
	 */
	private String buildForumUrl() {
		Bundle parameters = new Bundle();
		User user = LoginManager.getInstance().getUser();
		parameters.putString("uid", user.getUid());
		parameters.putString("access_token", user.getAccessToken());
		parameters.putString("app_key", SdkUtils.getAppKey(context));
		parameters.putString("app_secret", SdkUtils.getAppSecret(context));
		return "https://forum.example/forums?" + SdkUtils.toQueryString(parameters);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// webView and context come from BaseDialog and are used only after super.onCreate. Only
		// the base DialogWebViewClient is installed, with no result-URL handling.
		webView.setWebViewClient(new DialogWebViewClient(this));
		webView.loadUrl(buildForumUrl());
	}
}
