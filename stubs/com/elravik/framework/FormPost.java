// Stand-in for the elravik plug-in host framework: the form POST behind its server requests.
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

class FormPost {
	/**
	 * Posts the info as an application/x-www-form-urlencoded form on a background thread, and
	 * answers the listener from that thread: onResponse with the body on HTTP 200, else onError.
	 */
	static void post(final String url, final Hashtable<String, String> info, final SdkHttpListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> entry : info.entrySet()) {
						if (form.length() > 0) {
							form.append('&');
						}
						form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					body = new String(conn.getInputStream().readAllBytes(), "UTF-8");
					conn.disconnect();
				} catch (Exception e) {
					listener.onError();
					return;
				}
				listener.onResponse(body);
			}
		}).start();
	}
}
