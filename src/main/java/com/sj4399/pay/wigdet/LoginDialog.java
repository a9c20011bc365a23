/*
 * Loads the authorize URL built by SdkUtils and watches navigation through LoginWebViewClient.
 * When the WebView heads for the login callback address, parseLoginResult splits the query into
 * decoded key/value pairs. handleLoginResult turns those pairs into a User, stores it as the
 * current user in LoginManager, hands it to the listener and logs it with registerFlag. The back
 * key walks the WebView history first and cancels the login only when no history remains.
 */
package com.sj4399.pay.wigdet;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;
import com.sj4399.pay.a.StatLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class LoginDialog extends BaseWebDialog {

    OnYjLoginListener loginListener;

    /**
     * Stays 0 unless LoginWebViewClient sees a register-and-authorize page start, which sets it to
     * 1; the value is sent to StatLogger with the uid.
     */
    int registerFlag = 0;

    public LoginDialog(Context context, OnYjLoginListener listener) {
        super(context, listener);
        loginListener = listener;
    }

    /**
     * 解析登录回调地址中的参数
     *
     * @param url 请求地址
     */
    void parseLoginResult(String url) {
        // Removing the prefix means this works whether it receives the full callback URL or only
        // its query, which is what LoginWebViewClient passes.
        String resultStr = url.replace("http://www.login-callback.example/?", "");
        String[] params = resultStr.split("&");

        HashMap<String, String> user = new HashMap<String, String>();
        for (String param : params) {
            // Limit 2 keeps any '=' inside the value, so "a=b=c" gives key "a" and value "b=c".
            // Pairs without '=' are dropped, and a repeated key overwrites the earlier one.
            String[] kv = param.split("=", 2);
            if (kv.length > 1) {
                String value = "";
                try {
                    value = URLDecoder.decode(kv[1], "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    // If UTF-8 is reported as unsupported, decoding falls back to the platform
                    // default.
                    value = URLDecoder.decode(kv[1]);
                }
                user.put(kv[0], value);
            }
        }
        handleLoginResult(user);// 处理登录结果
    }

    /**
     * 处理登录结果
     *
     * @param data 登录结果
     */
    private void handleLoginResult(HashMap data) {
        User user = new User();
        user.setUid((String) data.get("uid"));
        user.setUserName((String) data.get("username"));
        user.setNickName((String) data.get("display_name"));
        // A missing or non-numeric expired_at throws NumberFormatException here, before the user
        // is stored or the listener is called.
        user.setExpiredAt(Long.valueOf((String) data.get("expired_at")));
        user.setAccessToken((String) data.get("access_token"));

        // The user is stored before the listener runs, so LoginManager already returns it inside
        // onComplete.
        LoginManager.getInstance().setCurrentUser(user);
        loginListener.onComplete(user);

        StatLogger.sendLogEvent(getContext(), registerFlag, user.getUid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the client chosen by the base dialog; this must follow super.onCreate, which
        // creates webView.
        webView.setWebViewClient(new LoginWebViewClient(this));
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        // 显示网页
        String authUrl = SdkUtils.buildAuthorizeUrl(getContext());

        webView.loadUrl(authUrl);
        closeButton.setOnClickListener(new LoginCloseClickListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        // Back goes back in history when possible. Otherwise it clears the timer, notifies the
        // listener, closes the spinner and dismisses. Keys other than back return false without
        // default handling.
        if (webView.canGoBack()
                && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            back = true;
        } else if (!webView.canGoBack()
                && keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancelTimeoutTimer();
            loginListener.onCancel();
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            this.dismiss();
            back = true;
        }

        return back;
    }

}
