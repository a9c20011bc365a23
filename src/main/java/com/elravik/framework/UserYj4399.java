/*
 * Adapts 4399 login to the framework's InterfaceUser and reports each action through
 * UserWrapper.onActionResult. The constructor starts SDK init through Yj4399Wrapper. login runs
 * the SDK dialog and the token check there. logout and destory forward to the same wrapper on the
 * main thread. Login state and user id live in Yj4399Wrapper, so they are shared with
 * IAPOnlineYj4399.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserYj4399 implements InterfaceUser {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String LOG_TAG = "UserYj4399";
	/**
	 * Keys present here with a non-null value count as supported; isSupportFunction parses this
	 * text on every call.
	 */
	private static final String SUPPORTFUNCTION_STRING = "{" + "\"logout\":\"\","
			+ "\"destroy\":\"\"" + "}";

	// ===========================================================
	// Fields
	// ===========================================================

	private static Activity mActivity = null;
	/**
	 * Static and set by the constructor, so all results name the most recently constructed
	 * instance.
	 */
	private static InterfaceUser mUserInterface = null;
	private static boolean mDebug = false;

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private static void LogD(String msg) {
		if (mDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	public UserYj4399(Context context) {
		mActivity = (Activity) context;
		mUserInterface = this;
		configDeveloperInfo(Wrapper.getDeveloperInfo());
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		Hashtable<String, String> logInfo = new Hashtable<String, String>(cpInfo);
		// The logged copy drops uApiSecret; the full table still goes to initSDK.
		logInfo.remove("uApiSecret");
		LogD("initDeveloperInfo invoked " + logInfo.toString());
		 PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                boolean ret = Yj4399Wrapper.initSDK(mActivity, cpInfo);
                if (ret) {
                	// Result 0 also follows when init had already succeeded elsewhere, since
                	// initSDK then returns true at once.
                	UserWrapper.onActionResult(mUserInterface, 0, "");
                } else {
                	UserWrapper.onActionResult(mUserInterface, 1, "");
                    Log.e(LOG_TAG, "initSDK failed!");
                }
            }
        });
	}

	@Override
	public void login() {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				if (!Yj4399Wrapper.isInited()) {
					UserWrapper.onActionResult(mUserInterface, 1,
							"initSDK fail!");
					return;
				}
				// Passed on before login so the wrapper's token-check logging follows this
				// plugin's debug flag.
				Yj4399Wrapper.setIsDebug(mDebug);
				Yj4399Wrapper.userLogin(mActivity, new ILoginCallback() {	
					@Override
					public void onSuccessed(int code, String msg) {
						// msg is the ext field from the token server's reply, or empty.
						UserWrapper.onActionResult(mUserInterface, 2, msg);
					}
					
					@Override
					public void onFailed(int code, String msg) {
						// The wrapper calls onFailed with 1 for a cancelled login dialog.
						if(code == 1){				
							UserWrapper.onActionResult(mUserInterface, 6, msg);
						}else{				
							UserWrapper.onActionResult(mUserInterface, 5, msg);
						}
					}
				});
			}

		});
	}

	@Override
	public boolean isLogined() {
		return Yj4399Wrapper.isLogined();
	}

	@Override
	public String getUserID() {
		return Yj4399Wrapper.getUserID();
	}

	@Override
	public boolean isSupportFunction(String key) {
		try {
            JSONObject json = new JSONObject(SUPPORTFUNCTION_STRING);
            // isNull is true for a missing key or a JSON null, so logout and destroy give true and
            // any other key gives false.
            if(!json.isNull(key)){
            	return true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
		return false;
	}

	@Override
	public String getPluginId() {
		return Yj4399Wrapper.getPluginId();
	}

	@Override
	public void setDebugMode(boolean debug) {
		mDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return Yj4399Wrapper.getSDKVersion();
	}

	@Override
	public String getPluginVersion() {
		return Yj4399Wrapper.getPluginVersion();
	}

	public void logout() {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// When no login is confirmed, nothing is reported at all.
				if (isLogined()) {
					Yj4399Wrapper.logout();
					// Sent right after the wrapper call returns; the wrapper clears its login flag
					// later, in the SDK's destroy callback.
					UserWrapper.onActionResult(mUserInterface, 7,
							"logout success");
				} else {
					LogD("not need logout.");
				}
			}

		});

	}

	public void destory() {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				Yj4399Wrapper.destory();
			}

		});

	}

}
