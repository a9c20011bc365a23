/*
 * Runs on the UI thread for any config state other than 2. It releases the float window with
 * message 1, closes the loading dialog, and opens the web payment dialog, whose results are
 * wrapped so that message 0 restores the window.
 */
package com.sj4399.pay;

import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

class WebPayTask implements Runnable {
    final ConfigLoadCallback parent;
    private final Order order;
    private final User user;
    private final OnYjPayResultListener listener;

    WebPayTask(ConfigLoadCallback parent, Order order, User user, OnYjPayResultListener listener) {
        this.parent = parent;
        this.order = order;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void run() {
        parent.api.handler.sendEmptyMessage(1);
        parent.api.configDialog.dismiss();
        parent.api.payWithWebDialog(order, user, listener);
    }
}
