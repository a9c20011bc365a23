/*
 * Single-method callback that receives an integer code.
 */
package com.sj4399.pay.wigdet;

public interface LoginCallback {
    void onCode(int code);
}
