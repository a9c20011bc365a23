/*
 * Close button handler. It dismisses the dialog before reporting -300005, so the manager restores
 * the icon after the dialog is gone.
 */
package com.sj4399.pay.settings.widget;

import android.view.View;

/**
 * Description:关闭点击事件
 * 
 */
class CloseClickListener implements View.OnClickListener {
	final BaseDialog baseDialog;

	CloseClickListener(BaseDialog baseDialog) {
		this.baseDialog = baseDialog;
	}

	public void onClick(View view) {
		this.baseDialog.dismiss();// 使用默认的关闭事件
		this.baseDialog.listener.onResult(-300005);// 调用回调事件
	}
}
