package com.sj4399.pay.settings;

/**
 * Description:对话框处理回调
 * 
 */
public interface DialogResultListener {
	/**
	 * Description:操作结果
	 * 
	 * @param result 结果事件
	 */
	void onResult(int result);
}
