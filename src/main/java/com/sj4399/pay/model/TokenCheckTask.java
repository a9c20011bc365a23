/*
 * AsyncTask that posts the stored user's uid, access token, app key and app secret as form data to
 * a token-check endpoint. It maps the reply to 0 (valid), 1 (HTTP failure or timeout) or 2
 * (invalid or error). The network call runs in doInBackground, and the code is handed to
 * owner.callback on the main thread in onPostExecute. UserStore.checkToken sets that callback
 * before executing the task, and the task must be started that way.
 */
package com.sj4399.pay.model;

import android.os.AsyncTask;
import android.os.Bundle;

import com.sj4399.pay.internal.SdkUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验本地token，结果码：0 有效，1 请求失败或超时，2 无效或出错
 */
class TokenCheckTask extends AsyncTask<Void, Integer, Integer> {
    final UserStore owner;

    TokenCheckTask(UserStore owner) {
        this.owner = owner;
    }

    /**
     * A null response or JSON without a "code" string yields 0, which is not 10000, so the caller
     * maps it to 2. A non-numeric code throws NumberFormatException, which requestTokenCheck
     * catches as 2.
     */
    private int parseResultCode(String response) {
        int code = 0;

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                String codeStr = json.getString("code");
                code = Integer.valueOf(codeStr);
            } catch (JSONException e) {
                System.out.println("JSONException=" + e.getMessage());
            }
        }

        return code;
    }

    protected Integer requestTokenCheck(Void... params) {
        // Stays 2 when no user is stored, so the request is skipped.
        Integer result = 2;
        if (owner.getCurrentUser() != null) {
            Bundle postParams = new Bundle();
            postParams.putString("uid", owner.getCurrentUser().getUid());
            postParams.putString("access_token", owner.getCurrentUser().getAccessToken());
            postParams.putString("app_key", SdkUtils.getAppKey(owner.context));
            postParams.putString("app_secret", SdkUtils.getAppSecret(owner.context));

            try {
                HttpURLConnection urlConnection;
                final URL url = new URL("https://dev.api.examplepay.example/Rest?ac=checkToken");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connect and read each allow 5 seconds; exceeding either raises
                // SocketTimeoutException, mapped to 1.
                urlConnection.setConnectTimeout(5 * 1000);
                urlConnection.setReadTimeout(5 * 1000);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");

                // Body is URL-encoded UTF-8, for example
                // "uid=42&access_token=...&app_key=...&app_secret=...", with pair order taken from
                // the Bundle.
                byte[] entitybytes = SdkUtils.toEncodedQueryString(postParams, "UTF-8").getBytes("UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(entitybytes);
                out.close();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    StringBuffer sb = new StringBuffer();
                    int len = 0;
                    // Reads in 1 KB chunks and stops early if the network drops. A cut-off body
                    // usually fails parsing and ends as 2.
                    while ((len = in.read(buffer)) != -1) {
                        if (SdkUtils.isNetworkAvailable(owner.context)) {
                            sb.append(new String(buffer, 0, len));
                        } else {
                            break;
                        }
                    }
                    urlConnection.disconnect();
                    int resultCode = parseResultCode(sb.toString());
                    // Only server code 10000 counts as a valid token; every other code becomes 2.
                    result = resultCode == 10000 ? 0 : 2;
                } else {
                    result = 1;
                }
            } catch (SocketTimeoutException e) {
                result = 1;
            } catch (Exception e1) {
                result = 2;
            }
        }
        return result;
    }

    protected void deliverResult(Integer result) {
        // owner.callback is whatever checkToken last stored; a later checkToken on the same store
        // replaces it for tasks still running.
        owner.callback.onCode(result);
    }

    @Override
    protected Integer doInBackground(Void... vds) {
        return requestTokenCheck(vds);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

}
