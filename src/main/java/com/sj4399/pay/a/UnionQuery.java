/*
 * Fetches game information for the current app by sending the app key and secret as query
 * parameters. query builds the URL and queues a UnionQueryTask, which calls requestUnion on a pool
 * thread. requestUnion reads the reply, turns a JSON body into a GameInfo and reports through the
 * callback's onSuccess or onError. Both callbacks run on the worker thread, not on the caller's
 * thread.
 */
package com.sj4399.pay.a;

import android.content.Context;
import android.os.Bundle;

import com.sj4399.pay.b.UnionCallback;
import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.GameInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public class UnionQuery {
	
	private static final String TAG = UnionQuery.class.getSimpleName();

	public static void query(Context ctx, UnionCallback callback) {
		Bundle params = new Bundle();
		params.putString("app_key", SdkUtils.getAppKey(ctx));
		params.putString("app_secret", SdkUtils.getAppSecret(ctx));
		
		String url = new StringBuilder("https://exchange.paysdk.example/union")
						 .append("?").append(SdkUtils.toQueryString(params)).toString();
		BackgroundExecutor.execute(new UnionQueryTask(url, callback));
	}

	static void requestUnion(String url, UnionCallback callback) {
		try {
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			
			// Only an HTTP 200 reply is read; any other status goes straight to onError.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				
				StringBuilder gotContent = new StringBuilder();
				String currentLine;
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before it is matched or parsed.
				while ((currentLine = reader.readLine()) != null)
					gotContent.append(currentLine);
				
				// These fixed plain-text bodies are error replies rather than JSON, so they end in
				// onError before any parsing starts.
				if (gotContent.toString().equals("app_key_error") || gotContent.toString().equals("app_secret")
						|| gotContent.toString().equals("other_error")) {
					callback.onError();
					conn.disconnect();
					return;
				}
					
				try {
					// All six keys must be present: a missing key makes JSONObject throw, and the
					// catch turns that into onError.
					JSONObject jsonObj = new JSONObject(gotContent.toString());
					GameInfo info = new GameInfo();
					info.setGameUnion(jsonObj.getString("gameUnion"));
					// gameName and name arrive URL-encoded and are decoded with the
					// single-argument URLDecoder.decode. For example, "a%20b" becomes "a b".
					info.setGameName(URLDecoder.decode(jsonObj.getString("gameName")));
					info.setSupport(jsonObj.getBoolean("support"));
					info.setName(URLDecoder.decode(jsonObj.getString("name")));
					info.setRate(jsonObj.getInt("rate"));
					info.setState(jsonObj.getInt("state"));
					
					callback.onSuccess(info);
				} catch (Exception e) {
					callback.onError();
				}
				
			} else {
				callback.onError();
			}
			conn.disconnect();
		} catch (Exception ex) {
			// Failures in opening the URL or reading the stream also end in onError.
			callback.onError();
		}
	}

}
