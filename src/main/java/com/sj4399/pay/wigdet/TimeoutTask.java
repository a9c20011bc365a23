/*
 * Timer task run on BaseWebDialog's timer thread. Only when the timed URL is an https
 * authorize-endpoint address does it post what 1 to the dialog's handler and clear the timer; for
 * any other URL a run does nothing.
 */
package com.sj4399.pay.wigdet;

import android.os.Message;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

    final BaseWebDialog dialog;
    private final String url;

    TimeoutTask(BaseWebDialog baseWebDialog, String url) {
        dialog = baseWebDialog;
        this.url = url;
    }

    @Override
    public void run() {
        if (url.startsWith("https") && url.contains("oauth2/authorize.do")) {
            Message msg = dialog.handler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
            dialog.cancelTimeoutTimer();
        }
    }
}
