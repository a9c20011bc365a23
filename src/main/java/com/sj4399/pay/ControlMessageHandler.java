package com.sj4399.pay;

import android.os.Handler;
import android.os.Message;

import com.sj4399.pay.settings.FloatWindowManager;

/**
 * Handles the float-window control messages sent from the API and its callbacks.
 */
class ControlMessageHandler extends Handler {
    final YjPaymentApi api;

    ControlMessageHandler(YjPaymentApi api) {
        this.api = api;
    }

    @Override
    public void handleMessage(Message msg) {
        // 0：恢复悬浮窗；1：释放悬浮窗
        switch (msg.what) {
            case 0:
                // Restores the float window only if there is a user and it is not closed in
                // settings. See restoreFloatWindow.
                api.restoreFloatWindow();
                break;
            case 1:
                FloatWindowManager.getInstance(YjPaymentApi.appContext).release();
                break;

        }
    }
}
