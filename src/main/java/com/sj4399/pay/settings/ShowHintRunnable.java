/*
 * Posted with a 4000 ms delay; when it runs, it posts message 0 so the icon shows its hint.
 */
package com.sj4399.pay.settings;

/**
 * Description:定时触发悬浮图标提示
 * 
 */
class ShowHintRunnable implements Runnable {
	final FloatWindowManager manager;

	ShowHintRunnable(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void run() {
		this.manager.handler.sendEmptyMessage(0);
	}
}
