/*
 * Sends the recharge centre's HTTP requests and reads their answers as UTF-8 text, a JSON object
 * or a bitmap. Form posts, plain gets and session posts all go through request, which posts when a
 * form is given and otherwise does a plain GET. One static cookie string links two calls:
 * fetchBitmap stores the cookies its response set, and postFormWithSession sends them back, so the
 * captcha image must be fetched before the session post. Any exception, including a non-success
 * status that makes getInputStream throw, is printed and turned into null.
 */
package cn.m4399.recharge.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HTTP(S) requests of the recharge centre. Every request answers null when it fails.
 */
public class HttpUtil {
    // The cookies the captcha image came with, sent back when the captcha is checked
    private static String sessionCookie;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Posts the form UTF-8 url-encoded, null values left out, and returns the response text.
     */
    public static String postForm(String url, HashMap<String, String> form) {
        // The fields follow HashMap iteration order, so their order in the body is not fixed.
        return request(url, form, false);
    }

    /**
     * Like postForm, in the same session as the last captcha image.
     */
    public static String postFormWithSession(String url, HashMap<String, String> form) {
        return request(url, form, true);
    }

    public static String httpGet(String url) {
        // Without a form, request writes no body and the connection keeps its default GET method.
        return request(url, null, false);
    }

    public static Bitmap fetchBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // BitmapFactory answers null when the bytes are not a decodable image, so a null
            // return can come from either a failed request or an unreadable image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // The cookies are taken only after the image is read and only on success; a failing
            // fetch leaves the previous session in place.
            keepSession(connection);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for null or any text that is not a JSON object.
     */
    public static JSONObject parseJsonResponse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }

    private static String request(String url, HashMap<String, String> form, boolean withSession) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // With no captcha fetched yet, a session post goes out without a Cookie header, just
            // like postForm.
            if (withSession && sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    // A key mapped to null is left out entirely, with no '&' added for it.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The bytes are collected whole and decoded once at the end, so a multi-byte UTF-8
            // character split between two 4096-byte reads still comes out intact.
            for (int count; (count = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, count);
            }
            in.close();
            return data.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void keepSession(HttpURLConnection connection) {
        List<String> cookies = null;
        // Header names are case-insensitive: a server may send "Set-cookie"
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line's header key is null, which equalsIgnoreCase treats as no match.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                cookies = header.getValue();
            }
        }
        // When the response set no cookies, the stored session is kept as it was.
        if (cookies != null) {
            StringBuilder cookie = new StringBuilder();
            for (String value : cookies) {
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                // Only the name=value part of each cookie is kept, so "sid=abc; Path=/" and "k=1;
                // HttpOnly" become "sid=abc; k=1".
                cookie.append(value.split(";")[0]);
            }
            sessionCookie = cookie.toString();
        }
    }
}
