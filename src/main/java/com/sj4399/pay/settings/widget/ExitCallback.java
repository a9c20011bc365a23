/*
 * A ConfirmListener that ends the app's own process when the user confirms and does nothing on
 * cancel.
 */
package com.sj4399.pay.settings.widget;

import android.os.Process;

import com.sj4399.pay.settings.ConfirmListener;

class ExitCallback implements ConfirmListener {
	final UserCenterWebClient webClient;
	private final ConfirmDialog dialog;

	ExitCallback(UserCenterWebClient webClient, ConfirmDialog dialog) {
		this.webClient = webClient;
		this.dialog = dialog;
	}

	@Override
	public void onConfirm() {
		dialog.dismiss();
		// Runs after dismiss, so the dialog window is closed first; nothing after this call
		// executes.
		Process.killProcess(Process.myPid());
	}

	@Override
	public void onCancel() {
	}
}
