/*
 * Close-button handler for payment: it posts the finish message (what 1) to payResultHandler,
 * which reports the result or a cancel, and it stops the timeout timer.
 */
package com.sj4399.pay.wigdet;

import android.view.View;

/**
 * 关闭事件监听器
 */
class PayCloseClickListener implements android.view.View.OnClickListener {
    final WebPayDialog webPayDialog;

    PayCloseClickListener(WebPayDialog payDialog) {
        this.webPayDialog = payDialog;
    }

    @Override
    public void onClick(View v) {
        webPayDialog.sendHandlerMessage(webPayDialog.payResultHandler, 1, null);
        webPayDialog.cancelTimeoutTimer();
    }
}
