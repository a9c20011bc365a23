/*
 * Wraps the pay listener for the web dialog path. It works like PayCompleteCallback, except that
 * the caller's listener runs before message 0 restores the float window.
 */
package com.sj4399.pay;

import com.sj4399.pay.wigdet.OnYjPayResultListener;

class PayResultCallback implements OnYjPayResultListener {
    final YjPaymentApi api;
    private final OnYjPayResultListener listener;

    PayResultCallback(YjPaymentApi api, OnYjPayResultListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        listener.onCancel();
        api.handler.sendEmptyMessage(0);

    }

    @Override
    public void onComplete(String result) {
        listener.onComplete(result);
        api.handler.sendEmptyMessage(0);
    }
}
