/*
 * Routes result codes from the dialogs to the manager's handler, so each resulting action runs on
 * that handler's thread; codes without a case are ignored.
 */
package com.sj4399.pay.settings;

/**
 * Description:界面操作后处理
 * 
 */
class DialogResultHandler implements DialogResultListener{
	final FloatWindowManager manager;

	/**
	 * Description:构造Handler
	 * 
	 * @param floatWindowManager
	 */
	DialogResultHandler(FloatWindowManager floatWindowManager) {
		this.manager = floatWindowManager;
	}

	public void onResult(int result) {
		switch (result) {
			case -300003://注销账号
				this.manager.handler.sendEmptyMessage(-101);
				break;
			case -300004://手机已绑定
				this.manager.handler.sendEmptyMessage(-102);
				break;
			case -300005://关闭界面
				// Message 1 reruns startFloat, which brings back the icon and the foreground
				// polling.
				this.manager.handler.sendEmptyMessage(1);
			default:
				break;
		}
	}
}
