package com.sj4399.pay.settings;

/**
 * Description:是否确认对话框回调
 * 
 */
public interface ConfirmListener {
	/**
	 * Description:取消事件
	 */
	void onCancel();
	
	/**
	 * Description:确定事件
	 */
	void onConfirm();

}
