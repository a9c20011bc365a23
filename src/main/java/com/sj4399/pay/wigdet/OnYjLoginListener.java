/*
 * Login listener: onComplete receives the user after a successful login, and the inherited
 * onCancel reports a close without one.
 */
package com.sj4399.pay.wigdet;

import com.sj4399.pay.model.User;

public interface OnYjLoginListener extends CancelListener {
    void onComplete(User user);

}
