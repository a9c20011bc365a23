/*
 * Wraps the pay listener for the recharge center path. On either outcome it first sends message 0,
 * so the float window released before paying is restored, and then forwards the result to the
 * caller.
 */
package com.sj4399.pay;

import com.sj4399.pay.wigdet.OnYjPayResultListener;

class PayCompleteCallback implements OnYjPayResultListener {
    final YjPaymentApi api;
    private final OnYjPayResultListener listener;

    PayCompleteCallback(YjPaymentApi api, OnYjPayResultListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        api.handler.sendEmptyMessage(0);
        listener.onCancel();
    }

    @Override
    public void onComplete(String result) {
        api.handler.sendEmptyMessage(0);
        listener.onComplete(result);
    }
}
