/*
 * A one-method callback that takes no arguments and returns nothing.
 */
package com.sj4399.pay.wigdet;

public interface OnYjLoginDestroyListener {
    void onLoginDestory();
}
