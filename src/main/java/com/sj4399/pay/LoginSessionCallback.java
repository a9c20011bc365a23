/*
 * Wraps the caller's login listener for the dialog opened by showLoginDialog. Either outcome frees
 * loginIdle for the next attempt and, after the listener runs, sends message 0 to restore the
 * float window.
 */
package com.sj4399.pay;

import com.sj4399.pay.model.User;
import com.sj4399.pay.settings.a.SettingsPrefs;
import com.sj4399.pay.wigdet.OnYjLoginListener;

class LoginSessionCallback implements OnYjLoginListener {
    final YjPaymentApi api;
    private final OnYjLoginListener listener;

    LoginSessionCallback(YjPaymentApi api, OnYjLoginListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        api.loginIdle = true;
        if (listener != null)
            listener.onCancel();
        api.handler.sendEmptyMessage(0);
    }

    @Override
    public void onComplete(User user) {
        api.loginIdle = true;
        // The closed flag is cleared first so that message 0 can show the float window. This path
        // needs a non-null listener, while onCancel tolerates null.
        SettingsPrefs.putBoolean(YjPaymentApi.appContext, SettingsPrefs.KEY_CLOSED, false);
        listener.onComplete(user);
        api.handler.sendEmptyMessage(0);
    }
}
