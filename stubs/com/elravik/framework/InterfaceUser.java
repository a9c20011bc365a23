// Stand-in for the elravik plug-in host framework: the interface of a user (login) plug-in.
package com.elravik.framework;

public interface InterfaceUser {
	void login();

	boolean isLogined();

	String getUserID();

	boolean isSupportFunction(String key);

	String getPluginId();

	void setDebugMode(boolean debug);

	String getSDKVersion();

	String getPluginVersion();
}
