/*
 * Sends one statistics GET off the main thread. The string passed to execute becomes the newUid
 * field and is merged into the common device parameters. The result is URL-encoded as UTF-8 and
 * appended to a fixed endpoint. The response body is never read, and failures are only logged.
 */
package com.sj4399.pay.c;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sj4399.pay.internal.SdkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

class StatisticsTask extends AsyncTask<String, Long, Void> {
	
	/**
	 * The context is kept so the common parameters can be built on the background thread.
	 */
	private Context context;
	
	public StatisticsTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		return reportNewUid(params);
	}

	private Void reportNewUid(String... params) {
		Bundle paramsBundle = CommonParams.buildCommonParams(context);
		// params[0] must exist; calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException here.
		paramsBundle.putString("newUid",params[0]);
		sendStat(context, "http://stat.paysdk.example/statistics_mobile/log.js", paramsBundle, "UTF-8");
		return null;
	}

	private static void sendStat(Context context, String baseUrl, Bundle params, String encoding) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl).append("?");
		sb.append(SdkUtils.toEncodedQueryString(params, encoding));
		
		String url = sb.toString();
		sendRequest(url);
	}

	private static void sendRequest(String url) {
		try {
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			// Calling getResponseCode is what sends the request; its value is not used.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception ex) {
			Log.e("StatisticsRequest","send statics:"+ex.getMessage());
		}

	}

}
