// Stand-in for the elravik plug-in host framework: runs plug-in work on the main thread.
package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
