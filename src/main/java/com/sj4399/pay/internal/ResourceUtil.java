/*
 * Finds drawable resource ids by name at run time within the package of the context held by
 * YjPaymentApi. The Resources and package name are fetched on first use and cached in static
 * fields. YjPaymentApi must therefore hold a context before the first lookup.
 */
package com.sj4399.pay.internal;

import android.content.res.Resources;

import com.sj4399.pay.YjPaymentApi;

public class ResourceUtil {
	
	private static Resources resources;
	
	private static Resources contextResources;
	
	private static String packageName;
	
	public static final int getDrawableId(String resourceName) {
		return getResourceId(resourceName, "drawable");
	}
	
	
	private static final int getResourceId(String resourceName, String resourceType) {
		// Uses the resources field when it is set, and otherwise the cached context resources.
		// getIdentifier returns 0 when no resource has that name.
		return resources != null 
				? resources.getIdentifier(resourceName, resourceType, getPackageName()) 
						: getContextResources().getIdentifier(resourceName, resourceType, getPackageName());
	}
	
	private static final Resources getContextResources() {
		if (contextResources == null) {
			contextResources = YjPaymentApi.getContext().getResources();
		}
		
		return contextResources;
	}


	private static final String getPackageName() {
		if (packageName == null) {
			packageName = YjPaymentApi.getContext().getPackageName();
		}
		
		return packageName;
	}
	
}
