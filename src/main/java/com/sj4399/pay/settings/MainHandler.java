/*
 * Performs, on the handler's thread, the actions that the timer task, the hint runnable and the
 * event and result handlers post as message codes. Codes 3, 4 and 5 open the forum, user center
 * and close-confirm dialogs, and unknown codes are dropped.
 */
package com.sj4399.pay.settings;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Description:主Handler处理
 * 
 */
class MainHandler extends Handler {
	final FloatWindowManager manager;

	MainHandler(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void handleMessage(Message message) {
		switch (message.what) {
			case 1://显示悬浮框
				this.manager.startFloat();
				break;
			case 2://销毁悬浮框
				this.manager.destroyView();
				break;
			case -101://注销确认
				// logoutPending stays true while the confirm dialog is open, so repeated requests
				// are ignored.
				if (!this.manager.logoutPending) {
					this.manager.showLogoutConfirm();
				}
				break;
			case 3:
				this.manager.showForumDialog();
				break;
			case 4:
				this.manager.showUserCenterDialog();
				break;
			case -102://手机已绑定
				Toast.makeText(FloatWindowManager.appContext, "您已绑定过手机", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				this.manager.showCloseFloatConfirm();
				break;
			case 0://图标提示
				if (FloatWindowManager.floatView != null) {
					FloatWindowManager.floatView.showHint();
				}
				break;
		}
	}
}
