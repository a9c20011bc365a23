/*
 * Button handler of the network-error alert. It reports -300005, dismisses the base dialog and the
 * dialog given to showNetworkError, then clears networkErrorShown so a later error can show the
 * alert again.
 */
package com.sj4399.pay.settings.widget;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Description:返回点击事件
 * 
 */
class ReturnClickListener implements DialogInterface.OnClickListener {
	private final Dialog alertDialog;
	final BaseDialog baseDialog;

	ReturnClickListener(BaseDialog baseDialog, Dialog alertDialog) {
		this.baseDialog = baseDialog;
		this.alertDialog = alertDialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		this.baseDialog.listener.onResult(-300005);
		this.baseDialog.dismiss();
		this.alertDialog.dismiss();
		this.baseDialog.networkErrorShown = false;
	}
}
