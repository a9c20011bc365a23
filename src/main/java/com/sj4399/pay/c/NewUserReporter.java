/*
 * Sends the new-user flag as a string on an AsyncTask, only when the network is available;
 * otherwise the report is dropped with no retry.
 */
package com.sj4399.pay.c;

import android.content.Context;

import com.sj4399.pay.internal.SdkUtils;

public class NewUserReporter {
	
	/**
	 * 报告是否是新用户
	 * @param context 上下文对象
	 * @param isNewUser 0-新用户，1-老用户
	 */
	public static void reportNewUser(Context context,int isNewUser){
		// 0 becomes "0", which StatisticsTask sends as the newUid parameter.
		String params = String.valueOf(isNewUser);
		if (SdkUtils.isNetworkAvailable(context)) {
			new StatisticsTask(context).execute(params);
		}
	}
}
