/*
 * Handles the token check that openLogin starts for a user already stored. It clears the
 * in-progress flag and closes the auto-login dialog first, then acts on the code: 0 reports
 * success, 1 reports cancel after a network toast, and 2 logs out and reopens login.
 */
package com.sj4399.pay;

import com.sj4399.pay.a.StatLogger;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.settings.a.SettingsPrefs;
import com.sj4399.pay.wigdet.LoginCallback;
import com.sj4399.pay.wigdet.OnYjLoginListener;

class LoginResultHandler implements LoginCallback {
    final YjPaymentApi api;
    private final OnYjLoginListener listener;

    LoginResultHandler(YjPaymentApi api, OnYjLoginListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onCode(int code) {
        // This is reset before anything else so that openLogin, called again in case 2, is not
        // refused as still logging in.
        api.loginIdle = true;
        api.autoLoginDialog.dismiss();
        // Codes other than 0, 1 and 2 only reset the flag and close the dialog; the listener gets
        // no call.
        switch (code) {

            case 0:
                listener.onComplete(api.getUser());
                // Clearing the closed flag lets the following message 0 actually restore the float
                // window.
                SettingsPrefs.putBoolean(YjPaymentApi.appContext, SettingsPrefs.KEY_CLOSED, false);
                api.handler.sendEmptyMessage(0);
                StatLogger.sendLogEvent(YjPaymentApi.appContext, 0, api.getUser().getUid());
                break;
            case 1:
                SdkUtils.showToast(YjPaymentApi.appContext, "网络异常，请检查网络");
                listener.onCancel();
                break;
            case 2:
                LoginManager.getInstance().logout();
                // 不登录，显示登录界面
                SdkUtils.showToast(YjPaymentApi.appContext, "验证失败,请重新登录");
                api.openLogin(listener);
                break;

        }
    }
}
