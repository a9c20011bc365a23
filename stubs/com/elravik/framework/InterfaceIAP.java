// Stand-in for the elravik plug-in host framework: the interface of a pay (IAP) plug-in.
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
	void payForProduct(Hashtable<String, String> productInfo);

	void setDebugMode(boolean debug);

	String getSDKVersion();

	String getPluginVersion();

	String getPluginId();

	String getOrderId();
}
