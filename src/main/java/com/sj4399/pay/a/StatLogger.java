/*
 * Reports a login or registration event by building a GET URL from the action, app key and user
 * id. StatSendTask then runs the request on the background pool by calling back into sendRequest.
 * The response body is never read.
 */
package com.sj4399.pay.a;

import android.content.Context;
import android.os.Bundle;

import com.sj4399.pay.internal.SdkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class StatLogger {
	
	private static final String TAG = StatLogger.class.getSimpleName();

	public static void sendLogEvent(Context ctx, int act, String userid) {
		Bundle params = new Bundle();
		// Any act other than 0 is reported as "reg", so both 1 and 2 become "reg".
		params.putString("act", act == 0 ? "login" : "reg");
		params.putString("appkey", SdkUtils.getAppKey(ctx));
		params.putString("userid", userid);
		
		String url = new StringBuilder("http://stat.paysdk.example/exchange_mobile/log.js")
						 .append("?").append(SdkUtils.toQueryString(params)).toString();		
		BackgroundExecutor.execute(new StatSendTask(url));
	}

	static void sendRequest(String url) {
		try {
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			// Calling getResponseCode is what actually sends the request; the status is ignored,
			// and exceptions are dropped so a stat call never reaches the caller.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception ex) {
			// ignore
		}
	}
	
}
