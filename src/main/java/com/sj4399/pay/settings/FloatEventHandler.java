/*
 * Turns icon event codes into work on the manager's handler. The -2000xx codes post messages 3, 4
 * and 5, which MainHandler maps to the forum, user center and close-confirm dialogs.
 */
package com.sj4399.pay.settings;

/**
 * Description:悬浮图标逻辑处理
 * 
 */
class FloatEventHandler implements FloatEventListener{
	final FloatWindowManager manager;

	FloatEventHandler(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void onEvent(int event) {
		switch (event) {
			case -100001://重新延时触发图标提示
				// Removing first leaves exactly one pending hint, due 4000 ms from now.
				this.manager.handler.removeCallbacks(this.manager.showHintRunnable);
				this.manager.handler.postDelayed(this.manager.showHintRunnable, 4000L);
				break;
			case -200001://显示论坛
				this.manager.handler.sendEmptyMessage(3);
				break;
			case -200002://显示用户中心
				this.manager.handler.sendEmptyMessage(4);
				break;
			case -200003://显示关闭确认
				this.manager.handler.sendEmptyMessage(5);
				break;
		}
	}
}
