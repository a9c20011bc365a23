// Stand-in for the elravik plug-in host framework: the host side of user plug-ins.
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
	private static final String LOG_TAG = "UserWrapper";

	public interface ActionListener {
		void onActionResult(InterfaceUser plugin, int code, String msg);
	}

	private static ActionListener sActionListener;

	public static void setActionListener(ActionListener listener) {
		sActionListener = listener;
	}

	public static void onActionResult(InterfaceUser plugin, int code, String msg) {
		Log.d(LOG_TAG, "onActionResult: " + code + " " + msg);
		if (sActionListener != null) {
			sActionListener.onActionResult(plugin, code, msg);
		}
	}

	/**
	 * Checks the login with the game's login server, info.get("server_url").
	 */
	public static void getAccessToken(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
		FormPost.post(info.get("server_url"), info, listener);
	}
}
