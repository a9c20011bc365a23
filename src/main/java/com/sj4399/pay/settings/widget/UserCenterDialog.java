/*
 * A BaseDialog that opens the user-centre home page for the logged-in user, handing its web
 * traffic to UserCenterWebClient for result handling.
 */
package com.sj4399.pay.settings.widget;

import android.content.Context;
import android.os.Bundle;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;

public class UserCenterDialog extends BaseDialog {

	public UserCenterDialog(Context context) {
		super(context);
	}


	/**
	 * Package-visible, so UserCenterWebClient can reload the home page after a phone binding. It
	 * sends uid, access token and app key, but not the app secret.
	 */
	final String buildUrl() {
		Bundle parameters = new Bundle();
		User user = LoginManager.getInstance().getUser();
		parameters.putString("uid", user.getUid());
		parameters.putString("access_token", user.getAccessToken());
		parameters.putString("app_key", SdkUtils.getAppKey(context));

		return "https://usercenter.example/userCenter/home?" + SdkUtils.toQueryString(parameters);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserCenterWebClient client = new UserCenterWebClient(this);
		webView.setWebViewClient(client);
		webView.loadUrl(buildUrl());
	}

}
