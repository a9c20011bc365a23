/*
 * Pay listener: onComplete receives the result text built by WebPayDialog, and onCancel means the
 * dialog closed with no result.
 */
package com.sj4399.pay.wigdet;

public interface OnYjPayResultListener extends CancelListener {
    void onComplete(String json);
}
