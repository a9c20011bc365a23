/*
 * Turns the recharge center's finish callback into calls on the SDK's pay listener. Only the code
 * decides the outcome; payState is not read.
 */
package com.sj4399.pay;

import cn.m4399.recharge.mvcenter.RechargeCenter;

import com.sj4399.pay.wigdet.OnYjPayResultListener;

class RechargeResultAdapter implements RechargeCenter.OnPayFinishedListener {
    final RechargePayProcessor processor;
    private final OnYjPayResultListener listener;

    RechargeResultAdapter(RechargePayProcessor processor, OnYjPayResultListener listener) {
        this.processor = processor;
        this.listener = listener;
    }

    @Override
    public void onPayFinished(boolean payState, int code, String amount) {
        // Code 6001 becomes a cancel and 9000 becomes result 10000. Codes 9001 and 9002 become
        // 30001 and 30002, carrying the amount string as the message. Codes 3002, 3004 and 7003
        // all land on result 20002, and any other code becomes 10001.
        switch (code) {
            case 6001:
                listener.onCancel();
                break;
            case 9000:

                listener.onComplete(processor.buildResultJson(10000, "支付成功"));
                break;
            case 9001:
                listener.onComplete(processor.buildResultJson(30001, amount));
                break;
            case 9002:
                listener.onComplete(processor.buildResultJson(30002, amount));
                break;
            case 3002:
            case 3004:

            case 7003:
                listener.onComplete(processor.buildResultJson(20002, "网络异常"));
                break;
            default:
                listener.onComplete(processor.buildResultJson(10001, "支付失败"));
                break;

        }
    }

}
