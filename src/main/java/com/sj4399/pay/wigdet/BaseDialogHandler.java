/*
 * Receives the timeout message that TimeoutTask posts from the timer thread, and handles it on the
 * thread that created the dialog, where the dialog's views may be touched.
 */
package com.sj4399.pay.wigdet;

import android.os.Handler;
import android.os.Message;

class BaseDialogHandler extends Handler {
    final BaseWebDialog dialog;

    BaseDialogHandler(BaseWebDialog baseWebDialog) {
        dialog = baseWebDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // What 1 is the load timeout: stop the page, hide the spinner, clear the timer and
            // show the network alert, which appears only once.
            case 1: {
                dialog.webView.stopLoading();
                dialog.loadingDialog.dismiss();
                dialog.cancelTimeoutTimer();
                dialog.showNetworkError(dialog);
            }
            break;
            default:
                break;
        }
    }

}
