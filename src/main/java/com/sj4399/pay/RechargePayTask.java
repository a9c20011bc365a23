/*
 * Runs on the UI thread when the config query returns state 2. It sends message 1 to release the
 * float window, closes the loading dialog, and starts the recharge center payment through
 * YjPaymentApi, which wraps the listener so that message 0 restores the window afterwards.
 */
package com.sj4399.pay;

import com.sj4399.pay.model.GameInfo;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

class RechargePayTask implements Runnable {
    final ConfigLoadCallback parent;
    private final Order order;
    private final User user;
    private final GameInfo gameInfo;
    private final OnYjPayResultListener listener;

    RechargePayTask(ConfigLoadCallback parent, Order order, User user, GameInfo gameInfo, OnYjPayResultListener listener) {
        this.parent = parent;
        this.order = order;
        this.user = user;
        this.gameInfo = gameInfo;
        this.listener = listener;
    }

    @Override
    public void run() {
        parent.api.handler.sendEmptyMessage(1);
        parent.api.configDialog.dismiss();
        parent.api.payWithRechargeCenter(order, user, gameInfo, listener);
    }
}
