/*
 * Handles message 1, posted by UrlTimeoutTask from its timer thread, so that the WebView and
 * dialogs are touched on this handler's thread. It stops loading, hides the spinner, stops the
 * timer and shows the network alert.
 */
package com.sj4399.pay.settings.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Description:消息处理类
 * 
 */
class DialogMessageHandler extends Handler {
	final BaseDialog baseDialog;

	/**
	 * Description:构造
	 * 
	 * @param baseDialog 对话框
	 * 
	 */
	DialogMessageHandler(BaseDialog baseDialog) {
		this.baseDialog = baseDialog;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:// 加载超时事件
			this.baseDialog.webView.stopLoading();
			this.baseDialog.loadingDialog.dismiss();
			this.baseDialog.cancelTimeout();
			this.baseDialog.showNetworkError(this.baseDialog);
			break;
		}
	}
}
