/*
 * Callback that the web dialogs call when the user leaves without a result.
 */
package com.sj4399.pay.wigdet;

public interface CancelListener {
    void onCancel();
}
