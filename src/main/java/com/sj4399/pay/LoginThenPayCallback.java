/*
 * Lets charge continue once the user logs in. A completed login carries the new user into
 * loadConfigThenPay with the saved order and pay listener. A cancelled login reports cancel to the
 * pay listener if one was given.
 */
package com.sj4399.pay;

import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjLoginListener;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

class LoginThenPayCallback implements OnYjLoginListener {
    final YjPaymentApi api;
    private final OnYjPayResultListener listener;
    private final Order order;

    LoginThenPayCallback(YjPaymentApi api, OnYjPayResultListener listener, Order order) {
        this.api = api;
        this.listener = listener;
        this.order = order;
    }

    @Override
    public void onCancel() {
        if (listener != null)
            listener.onCancel();
    }

    @Override
    public void onComplete(User user) {

        api.loadConfigThenPay(order, listener, user);
    }
}
