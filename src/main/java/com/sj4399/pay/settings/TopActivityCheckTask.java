/*
 * Polls on the Timer thread and only posts messages. Message 1 creates the icon when the app is in
 * the foreground with none shown, and message 2 destroys it when the app is in the background.
 */
package com.sj4399.pay.settings;

import java.util.TimerTask;

/**
 * Description:计时器判断是否当前窗口
 * 
 */
class TopActivityCheckTask extends TimerTask {
	final FloatWindowManager manager;

	TopActivityCheckTask(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void run() {
		if (this.manager.isForeground() && FloatWindowManager.floatView == null && !FloatWindowManager.floatShowing) {
			this.manager.handler.sendEmptyMessage(1);
		} else if (!this.manager.isForeground() && FloatWindowManager.floatView != null) {
			this.manager.handler.sendEmptyMessage(2);
		}
	}
}
