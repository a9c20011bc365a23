// Stand-in for the elravik plug-in host framework: the host side of pay plug-ins.
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class IAPWrapper {
	private static final String LOG_TAG = "IAPWrapper";
	private static final String ORDER_URL = "http://game.elravik.example/order";

	public interface PayResultListener {
		void onPayResult(InterfaceIAP plugin, int code, String msg);
	}

	private static PayResultListener sPayResultListener;

	public static void setPayResultListener(PayResultListener listener) {
		sPayResultListener = listener;
	}

	public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
		Log.d(LOG_TAG, "onPayResult: " + code + " " + msg);
		if (sPayResultListener != null) {
			sPayResultListener.onPayResult(plugin, code, msg);
		}
	}

	/**
	 * Asks the game's order server for an order id.
	 */
	public static void getPayOrderId(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
		FormPost.post(ORDER_URL, info, listener);
	}
}
