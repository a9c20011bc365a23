/*
 * Answers the close-icon confirm dialog. Cancel posts message 1, so the manager shows the icon
 * again. Confirm stores KEY_CLOSED as true in the settings preferences.
 */
package com.sj4399.pay.settings;

import com.sj4399.pay.settings.a.SettingsPrefs;

/**
 * Description:关闭悬浮图标（提示确认）
 * 
 */
class CloseFloatConfirmHandler implements ConfirmListener{
	final FloatWindowManager manager;

	CloseFloatConfirmHandler(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void onCancel() {
		this.manager.handler.sendEmptyMessage(1);
	}

	public void onConfirm() {
		SettingsPrefs.putBoolean(FloatWindowManager.appContext,SettingsPrefs.KEY_CLOSED, true);
	}
}
