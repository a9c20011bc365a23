/*
 * Runs on the UI thread after the configuration query fails. It closes the loading dialog, then
 * reports a code 20001 result string to the caller's pay listener through onComplete rather than
 * onCancel.
 */
package com.sj4399.pay;

import com.sj4399.pay.wigdet.OnYjPayResultListener;

class ConfigFailedTask implements Runnable {
    final ConfigLoadCallback parent;
    private final OnYjPayResultListener listener;

    ConfigFailedTask(ConfigLoadCallback parent, OnYjPayResultListener listener) {
        this.parent = parent;
        this.listener = listener;
    }

    @Override
    public void run() {
        parent.api.configDialog.dismiss();
        listener.onComplete(parent.api.rechargeProcessor.buildResultJson(20001, "获取配置失败\t"));
    }
}
