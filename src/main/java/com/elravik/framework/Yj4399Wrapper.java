/*
 * Holds the process-wide 4399 state used by both the user and payment plugins: init flag,
 * developer keys, login server, login flag and user id, all in static fields. initSDK must succeed
 * before userLogin, because getInfo copies the login server and keys into the token request.
 * userLogin opens the SDK dialog, and on completion getAccessToken asks the login server to
 * confirm the token. Only an ok reply sets the login flag, and every failure path clears it before
 * calling the listener.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjLoginDestroyListener;
import com.sj4399.pay.wigdet.OnYjLoginListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Yj4399Wrapper {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String CHANNEL = "yj4399";
    private static final String SDK_VERSION = "1.1.2";
    private static final String PLUGIN_VERSION = "V2.0.0";
    private static final String PLUGIN_ID = "";

    // ===========================================================
    // Fields
    // ===========================================================

    private static boolean mIsInited = false;
    private static boolean mIsDebug = false;
    private static String mUApiKey;
    private static String mUApiSecret;
    private static String mAuthLoginServer;
    /**
     * Set true by an ok token reply or by setLogined; cleared when a new login completes or is
     * cancelled, when the token check fails, and when the SDK confirms logout.
     */
    static boolean sIsLogined = false;
    static String sUid;

    // ===========================================================
    // Methods
    // ===========================================================

    public static boolean initSDK(Activity act, Hashtable<String, String> curInfo) {
    	// Once initialised, later calls skip both SDK init and key reading, so changed developer
    	// info has no effect.
    	if (mIsInited) {
    		return true;
    	}
    	// The SDK is initialised before the keys are checked, so a call with missing keys still
    	// runs it and leaves mIsInited false, and the next call runs it again.
    	YjPaymentApi.getInstance().init(act);
    	mUApiKey = curInfo.get("uApiKey");
    	mUApiSecret = curInfo.get("uApiSecret");
    	mAuthLoginServer = curInfo.get("oauthLoginServer");
    	
        // All three keys are required; if any one is absent the result is false.
        if (null == mAuthLoginServer || null == mUApiKey
        		|| null == mUApiSecret) {
            Log.e(Yj4399Wrapper.class.getSimpleName(), "DeveloperInfo something is null.");
            Hashtable<String, String> logInfo = new Hashtable<String, String>(curInfo);
            logInfo.remove("uApiSecret");
            Log.d(Yj4399Wrapper.class.getSimpleName(), "initParams: " + logInfo.toString());
            return false;
        }
        
        mIsInited = true;
        return mIsInited;
    }
    
    public static boolean isInited() {
    	return mIsInited;
    }
    
    public static void setIsDebug(boolean isDebug) {
    	mIsDebug = isDebug;
    }
    
    public static void userLogin(Activity act, final ILoginCallback listener) {
    	PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				YjPaymentApi.getInstance().openLogin(new OnYjLoginListener() {

					@Override
					public void onComplete(User user) {
						// Cleared so the user counts as logged out until the new token is
						// confirmed.
						sIsLogined = false;
						// sUid must be set before getInfo runs, because getInfo reads it.
						sUid = user.getUid();
						String token = user.getAccessToken();
						// verify the SDK token on the login server
						getAccessToken(act, Yj4399Wrapper.getInfo(token), listener);
					}

					@Override
					public void onCancel() {
						sIsLogined = false;
						// A cancel is reported as a failure with code 1, which callers tell apart
						// from a refused login (-1).
						listener.onFailed(1, "login failed.");
					}
				});
				
			}
		});
    }

    public static void setLogined(boolean value) {
    	sIsLogined = value;
    }
    
    public static boolean isLogined() {
    	return sIsLogined;
    }

    public static String getUserID() {
    	return sUid;
    }

    public static String getUApiKey() {
        return mUApiKey;
    }

    public static String getUApiSecret() {
        return mUApiSecret;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getPluginVersion() {
        return PLUGIN_VERSION;
    }
    
    public static String getPluginId() {
		return PLUGIN_ID;
    }

    public static void logout() {
		// With no SDK user, nothing is called and the login flag keeps its value.
		if (YjPaymentApi.getInstance().getUser() != null) {
			YjPaymentApi.getInstance().destoryLogin(
					new OnYjLoginDestroyListener() {
						@Override
						public void onLoginDestory() {
							sIsLogined = false;
						}
					});
		}
	}

    public static void destory() {
		YjPaymentApi.getInstance().destory();
	}
    
    public static boolean networkReachable(Context ctx) {

        boolean bRet = false;
        // Any exception, such as a missing permission, gives false.
        try {
            ConnectivityManager conn =
                    (ConnectivityManager) ctx.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            // No active network gives false.
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            Log.e("getActiveNetworkInfo", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return bRet;

    }
    
    static void getAccessToken(Context context,Hashtable<String, String> info, final ILoginCallback listener) {
    	if (mIsDebug){
    		Hashtable<String, String> logInfo = new Hashtable<String, String>(info);
    		logInfo.remove("uapi_secret");
    		Log.d(Yj4399Wrapper.class.getSimpleName(), "getAccessTokenParams:" + logInfo.toString());
    	}
        UserWrapper.getAccessToken(context, info, new SdkHttpListener() {

            @Override
            public void onResponse(String value) {
            	if (mIsDebug) 
            		Log.d(Yj4399Wrapper.class.getSimpleName(), "getAccessToken response:" + value);
                try {
                    JSONObject json = new JSONObject(value);
                    // Any status other than ok, a missing status or an unparsable body reports -1,
                    // which keeps refusals apart from the cancel code 1.
                    if (json.getString("status").equals("ok")) {
                    	sIsLogined = true;
                    	String ext = json.optString("ext");
                    	if (ext == null) {
                    		ext = "";
                    	}
                	    listener.onSuccessed(0, ext);
                    } else {
                    	sIsLogined = false;
                    	listener.onFailed(-1, "status fail");
                    }
                } catch (JSONException e) {
                	sIsLogined = false;
                	listener.onFailed(-1, e.getMessage());
                }
            }

            @Override
            public void onError() {
            	sIsLogined = false;
            	listener.onFailed(-1, "getAccessToken onError");
            }
        });
    }
    
    /**
     * Builds the token-check request from static state. Hashtable throws NullPointerException on a
     * null value, so the login server, keys, token and uid must all be set, which needs a
     * successful initSDK.
     */
    static Hashtable<String,String> getInfo(String token) {
    	Hashtable<String, String> codeInfo = new Hashtable<String, String>();
    	codeInfo.put("channel", "4399");
    	codeInfo.put("server_url", mAuthLoginServer);
    	codeInfo.put("token", token);
    	codeInfo.put("uid", sUid);
    	codeInfo.put("uapi_key", mUApiKey);
    	codeInfo.put("uapi_secret", mUApiSecret);
    	return codeInfo;
    }

}
