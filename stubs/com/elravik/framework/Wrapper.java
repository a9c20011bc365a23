// Stand-in for the elravik plug-in host framework: holds the developer info the host configures.
package com.elravik.framework;

import java.util.Hashtable;

public class Wrapper {
	private static Hashtable<String, String> sDeveloperInfo;

	public static void setDeveloperInfo(Hashtable<String, String> info) {
		sDeveloperInfo = info;
	}

	public static Hashtable<String, String> getDeveloperInfo() {
		return sDeveloperInfo;
	}
}
