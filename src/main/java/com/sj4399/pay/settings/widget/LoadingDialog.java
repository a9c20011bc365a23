/*
 * Spinner shown while a BaseDialog page loads; it handles the back key itself because it is not
 * cancelable.
 */
package com.sj4399.pay.settings.widget;

import android.content.Context;
import android.view.KeyEvent;

import com.sj4399.pay.wigdet.ConfigLoadingDialog;

/**
 * Description:加载对话框
 * 
 */
class LoadingDialog extends ConfigLoadingDialog {
	final BaseDialog baseDialog;

	LoadingDialog(BaseDialog baseDialog, Context context) {
		super(context);
		this.baseDialog = baseDialog;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back only stops loading and hides the spinner, leaving the page open.
		// Without history, back reports -300005, drops the WebView and closes the whole dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK&& this.baseDialog.webView.canGoBack()) {
			if (this.baseDialog.webView != null) {
				this.baseDialog.webView.stopLoading();
			}
			dismiss();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)&& (!this.baseDialog.webView.canGoBack())) {
			this.baseDialog.listener.onResult(-300005);
			if (this.baseDialog.webView != null) {
				this.baseDialog.webView.stopLoading();
				this.baseDialog.webView = null;
			}
			baseDialog.dismiss();
		} else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			// ignore
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
