/*
 * Gathers the app and device fields that statistics requests share into one Bundle. The fields are
 * the app key, version code, a fixed channel id, IMEI, network type, carrier, device model, OS
 * version and screen size. StatisticsTask adds its own newUid entry to this Bundle before sending
 * it.
 */
package com.sj4399.pay.c;

import android.content.Context;
import android.os.Bundle;

import com.sj4399.pay.internal.SdkUtils;

public class CommonParams {
	
	public static Bundle buildCommonParams(Context context) {
	    String appKey = SdkUtils.getAppKey(context);
	    String versionCode = DeviceInfo.getVersionCode(context);
	    // The channel id is the constant "0"; no lookup is made.
	    String cid = "0";
		String gUid = DeviceInfo.getImei(context);
		String access = DeviceInfo.getNetworkType(context);
		String carrier = DeviceInfo.getCarrier(context); 
		String device = DeviceInfo.getDeviceModel(); 
		String os = DeviceInfo.getOsVersion(); 
		String screen = DeviceInfo.getScreenSize(context);
		
		Bundle params = new Bundle();
		params.putString("appKey", appKey);
		params.putString("versionCode", versionCode);
		params.putString("channelId", cid);
		params.putString("gUid", gUid);
		params.putString("access", access);
		params.putString("carrier", carrier);
		params.putString("device", device);
		params.putString("os", os);
		params.putString("screen", screen);
		
		return params;
	}

}
