/*
 * Reads device and app facts from Android system services and keeps a new-user flag in a private
 * shared preferences file. CommonParams calls the getters to fill the statistics parameters.
 * LaunchTracker uses getNewUserState and saveNewUserState so that a user is reported as new only
 * until the flag is saved.
 */
package com.sj4399.pay.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class DeviceInfo {

	//获取系统版本信息
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	//获取IMEI号
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns whatever TelephonyManager gives as the device id, including null when the
		// platform has none.
		return tm.getDeviceId();
	}
	
	/**
	 * 保存是否是新用户状态
	 * @param context 上下文对象
	 * @param isNew 1-已不是新用户
	 */
	public static void saveNewUserState(Context context,int isNew){
		// Uses the same file and key as getNewUserState, so together the two methods form one
		// persisted flag.
		SharedPreferences sp = context.getSharedPreferences("com.youjia",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("isNewUser", isNew);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}
	
	//手机型号
	public static String getDeviceModel(){
		return Build.BRAND+" "+Build.MODEL;
	}
	
	/**
	 * 获取版本号
	 * @return 当前应用的版本号
	 */
	public static String getVersionCode(Context context) {
		// Starts as "", so a failed package lookup returns an empty string instead of throwing.
		String versionCode = "";
		try{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// versionCode is the integer build number of the app, so 12 becomes "12".
			versionCode = String.valueOf(info.versionCode);
			if(versionCode == null || versionCode.length() <= 0){
				return "";
			}
		}catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionCode;
	}
	
	 //获取屏幕像素宽高
	 public static  String getScreenSize(Context context){
		 WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		 DisplayMetrics dm = new DisplayMetrics();
		 // Reads the default display's metrics at call time, so the reported width and height
		 // follow the current orientation.
		 wm.getDefaultDisplay().getMetrics(dm);
		 StringBuilder screenBuilder = new StringBuilder();
		 // The format is width*height, for example "1080*1920".
		 screenBuilder.append(dm.widthPixels).append("*").append(dm.heightPixels);
		 return screenBuilder.toString();
	 }
	
	
	//获取运营商信息
	public static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		// When no subscriber id is available, the carrier is reported as an empty string.
		if (imsi == null)	return "";
		// A few fixed IMSI prefixes map to fixed carrier names; any other IMSI falls back to the
		// operator name that TelephonyManager reports.
		if (imsi.startsWith("46000") || imsi.startsWith("46002"))
			return "中国移动";
		else if (imsi.startsWith("46001"))
			return "中国联通";
		else if (imsi.startsWith("46003"))
			return "中国电信"; 
		else
			return tm.getNetworkOperatorName();
	}
	
	public static String getNetworkType(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the type starts as "", which then goes through the cellular
		// classification below.
		String networkType = conMan.getActiveNetworkInfo() == null ? "" : conMan.getActiveNetworkInfo().getTypeName();
		// Any value other than "WIFI", including the empty no-network case, is replaced by a
		// cellular generation taken from TelephonyManager.
		if (!networkType.equals("WIFI")) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = "3G";
				break;
				
			// Any type not listed above, such as NETWORK_TYPE_LTE, gets the fixed unknown-network
			// label.
			default:
				networkType = "未知网络";
			} 
		}
		
		return networkType;
	}

	
	/**
	 * 判断是否是新用户
	 * @param context 上下文对象
	 * @return 0-新用户
	 */
	public static int getNewUserState(Context context){ 
		SharedPreferences sp = context.getSharedPreferences("com.youjia",Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been saved yet, so a fresh install reads as a new user.
		return sp.getInt("isNewUser", 0);
	}
}
