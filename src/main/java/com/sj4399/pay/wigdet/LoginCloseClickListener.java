/*
 * Close-button handler for the login dialog: it reports a cancel to the login listener before
 * dismissing, so the caller learns the login ended without a user.
 */
package com.sj4399.pay.wigdet;

import android.view.View;

/**
 * 关闭事件监听器
 */
class LoginCloseClickListener implements android.view.View.OnClickListener {
    final LoginDialog loginDialog;

    LoginCloseClickListener(LoginDialog dialog) {
        loginDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        loginDialog.loginListener.onCancel();
        loginDialog.dismiss();
    }
}
