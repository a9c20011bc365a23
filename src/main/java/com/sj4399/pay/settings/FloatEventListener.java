/*
 * Callback through which the floating icon view reports integer event codes.
 */
package com.sj4399.pay.settings;

/**
 * Description:悬浮框处理监听
 * 
 */
public interface FloatEventListener {
	void onEvent(int event);
}
