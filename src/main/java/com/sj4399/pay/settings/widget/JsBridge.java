/*
 * Methods that page script calls through the settingsObj name. They run on a WebView worker
 * thread, so results go to the listener as codes, and DialogResultHandler turns those codes into
 * handler messages. -300003 requests logout, and -300004 reports an already bound phone.
 */
package com.sj4399.pay.settings.widget;

import android.webkit.JavascriptInterface;

/**
 * Description:通过webview 与 js交互操作
 * 
 */
public class JsBridge {
	final BaseDialog baseDialog;

	public JsBridge(BaseDialog baseDialog) {
		this.baseDialog = baseDialog;
	}

	@JavascriptInterface
	public void close() {

	}
	
	@JavascriptInterface
	public void doBoundPhone() {
		this.baseDialog.action="doBoundPhone";
	}
	
	@JavascriptInterface
	public void doChangePwd() {
		this.baseDialog.action="doChangePwd";
	}
	
	@JavascriptInterface
	public void doDestoryUser() {
		if (this.baseDialog.listener != null) {
			this.baseDialog.listener.onResult(-300003);
		}
	}
	@JavascriptInterface
	public void alreadyBound() {
		if (this.baseDialog.listener != null) {
			this.baseDialog.listener.onResult(-300004);
		}
	}
}
