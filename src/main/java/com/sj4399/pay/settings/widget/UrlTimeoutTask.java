/*
 * Timer task for a page's load timeout. For URLs starting with https, it posts message 1 to the
 * dialog's handler, then stops its timer through cancelTimeout.
 */
package com.sj4399.pay.settings.widget;

import android.os.Message;

import java.util.TimerTask;

/**
 * Description:加载延时处理
 * 
 */
class UrlTimeoutTask extends TimerTask {
	final BaseDialog baseDialog;
	private final String url;

	UrlTimeoutTask(BaseDialog baseDialog, String url) {
		this.baseDialog = baseDialog;
		this.url = url;
	}

	@Override
	public void run() {
		if (this.url.startsWith("https")) {
			Message msg = this.baseDialog.handler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
			this.baseDialog.cancelTimeout();
		}
	}
}
