/*
 * Loading spinner that passes the back key to its owning web dialog. If the WebView has history,
 * back only stops the load and hides the spinner. Otherwise back clears the timer, stops loading,
 * notifies the cancel listener and dismisses the owner. The search key is swallowed.
 */
package com.sj4399.pay.wigdet;

import android.content.Context;
import android.view.KeyEvent;

class CancellableLoadingDialog extends ConfigLoadingDialog {
    final BaseWebDialog owner;

    CancellableLoadingDialog(BaseWebDialog baseDialog, Context context) {
        super(context);
        owner = baseDialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && owner.webView.canGoBack()) {
            if (owner.webView != null) {
                owner.webView.stopLoading();
            }
            this.dismiss();
            back = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !owner.webView.canGoBack()) {
            owner.cancelTimeoutTimer();
            if (owner.webView != null) {
                owner.webView.stopLoading();
            }
            owner.cancelListener.onCancel();
            owner.dismiss();
            back = true;
        } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            back = true;// 表示拦截
        }
        // Only keys not handled above reach the default Dialog handling.
        return back != true ? super.onKeyDown(keyCode, event) : back;
    }
}
