/*
 * Stand-in for UMPay's Huafubao SDK (com.umpay.huafubao.Huafubao), which cannot be had here. It
 * charges nothing: every request is answered not paid through the listener's onError. (The real
 * SDK's paid answer arrives as the activity result 5554 with "succ", which a test can deliver.)
 */
package com.umpay.huafubao;

import android.app.Activity;

import java.util.Map;

public class Huafubao {
    private HuafubaoListener listener;

    public Huafubao(Activity activity, HuafubaoListener listener) {
        this.listener = listener;
    }

    public void setRequest(Map<String, String> request, boolean needOnlineCheck) {
        listener.onError(6, "未支付");
    }
}
