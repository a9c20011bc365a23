// Stand-in for the elravik plug-in host framework: the listener of its HTTP helpers.
package com.elravik.Util;

public interface SdkHttpListener {
	void onResponse(String response);

	void onError();
}
