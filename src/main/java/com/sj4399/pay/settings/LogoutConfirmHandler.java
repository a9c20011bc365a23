/*
 * Answers the logout confirm dialog. Both answers clear logoutPending, so a later -101 message can
 * ask again. Confirm logs out, dismisses the user center dialog and ends the process.
 */
package com.sj4399.pay.settings;

import android.os.Process;

import com.sj4399.pay.model.LoginManager;

/**
 * Description:注销（提示确认）
 * 
 */
class LogoutConfirmHandler implements ConfirmListener{
	final FloatWindowManager manager;

	LogoutConfirmHandler(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void onCancel() {
		this.manager.logoutPending = false;
	}

	public void onConfirm() {
		this.manager.logoutPending = false;
		LoginManager.getInstance().logout();
		this.manager.dialog.dismiss();
		Process.killProcess(Process.myPid());
	}
}
