/*
 * Sends a new-user or returning-user report using the flag stored by DeviceInfo. The static
 * enabled switch turns off after the first report, so later calls do nothing while it stays false.
 */
package com.sj4399.pay.c;

import android.content.Context;
import android.util.Log;

import com.sj4399.pay.internal.SdkUtils;

public class LaunchTracker {

	public static boolean enabled = true;
	
	public static void trackLaunch(Context context) {

		// With no network nothing is sent and enabled stays true, so a later call can still
		// report.
		if (!SdkUtils.isNetworkAvailable(context)) {
			Log.w("YJAgent", "当前网络异常！");
		} else {
			if (enabled){
				if(DeviceInfo.getNewUserState(context) == 0){
					// 记录为新用户
					NewUserReporter.reportNewUser(context, 0);
					// Marks the user as returning right after the new-user report, so later
					// launches take the else branch.
					DeviceInfo.saveNewUserState(context, 1);
					enabled=false;
				}else{
					NewUserReporter.reportNewUser(context, 1);
					enabled=false;
				}
			}
		}
	}

  
}
