/*
 * Stand-in for Alipay's client SDK (com.alipay.android.app.sdk.AliPay), which cannot be had here.
 * It pays nothing: pay answers "not paid" (resultStatus 4006) in the SDK's result format, unless a
 * test has called setNextStatus, which gives the next answer that status (9000 paid, 6001 cancelled).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    private static int nextStatus = 4006;

    /**
     * Activity and handler are ignored here; the real SDK opens its pay screen over the activity.
     */
    public AliPay(Activity activity, Handler handler) {
    }

    public static void setNextStatus(int status) {
        nextStatus = status;
    }

    /**
     * Blocks like the real client and returns resultStatus={code};memo={text};result={order info}.
     */
    public String pay(String orderInfo) {
        int status = nextStatus;
        nextStatus = 4006;
        return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
    }
}
