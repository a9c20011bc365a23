/*
 * Passes the web payment dialog's cancel and complete events straight through to the listener it
 * was built with. Here that listener is the PayResultCallback created in YjPaymentApi.
 */
package com.sj4399.pay;

import com.sj4399.pay.wigdet.OnYjPayResultListener;

class PayResultForwarder implements OnYjPayResultListener {
    final RechargePayProcessor processor;
    private final OnYjPayResultListener listener;

    PayResultForwarder(RechargePayProcessor processor, OnYjPayResultListener listener) {
        this.processor = processor;
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }

    @Override
    public void onComplete(String result) {

        listener.onComplete(result);
    }
}
