/*
 * Receives the result of the configuration query that loadConfigThenPay starts, and moves the rest
 * of the payment onto the UI thread of the Activity held in appContext. A failure restores the
 * float window and reports an error. A success picks the payment path from the returned game
 * state.
 */
package com.sj4399.pay;

import android.app.Activity;

import com.sj4399.pay.b.UnionCallback;
import com.sj4399.pay.model.GameInfo;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

class ConfigLoadCallback implements UnionCallback {
    final YjPaymentApi api;
    private final Order order;
    private final User user;
    private final OnYjPayResultListener listener;

    ConfigLoadCallback(YjPaymentApi api, Order order, User user, OnYjPayResultListener listener) {
        this.api = api;
        this.order = order;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void onError() {
        // Message 0 restores the float window, since no payment UI will open. appContext must be
        // an Activity for the following cast to succeed.
        api.handler.sendEmptyMessage(0);
        ((Activity) YjPaymentApi.appContext).runOnUiThread(new ConfigFailedTask(this, listener));
    }

    // 支持充值接口 用游戏款
    // 反之 调用web
    @Override
    public void onSuccess(GameInfo model) {
        // State 2 selects the recharge center path with the returned GameInfo. Every other state,
        // including unknown ones, falls back to the web payment dialog.
        switch (model.getState()) {
            case 2:
                ((Activity) YjPaymentApi.appContext).runOnUiThread(new RechargePayTask(this, order, user, model, listener));
                break;
            default:
                ((Activity) YjPaymentApi.appContext).runOnUiThread(new WebPayTask(this, order, user, listener));
                break;
        }
    }
}
