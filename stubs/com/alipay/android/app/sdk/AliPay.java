/*
 * Stand-in for Alipay's client SDK (com.alipay.android.app.sdk.AliPay), which cannot be had here.
 * It pays nothing: pay answers "not paid" (resultStatus 4006) in the SDK's result format, unless a
 * test has called setNextPaid(true), which makes the next answer paid (9000).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    private static boolean nextPaid;

    public AliPay(Activity activity, Handler handler) {
    }

    public static void setNextPaid(boolean paid) {
        nextPaid = paid;
    }

    /**
     * Blocks like the real client and returns resultStatus={code};memo={text};result={order info}.
     */
    public String pay(String orderInfo) {
        String status = nextPaid ? "9000" : "4006";
        nextPaid = false;
        return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
    }
}
