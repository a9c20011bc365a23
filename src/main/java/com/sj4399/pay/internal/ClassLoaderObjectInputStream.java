/*
 * Deserializes objects by resolving their classes through a given class loader first. When that
 * loader cannot find a class, it falls back to the stream's default resolution. This lets objects
 * whose classes are visible only to that loader be read back.
 */
package com.sj4399.pay.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

class ClassLoaderObjectInputStream extends ObjectInputStream {
	
	private final ClassLoader classLoader;

	ClassLoaderObjectInputStream(InputStream in, ClassLoader cl) throws IOException {
		super(in);
		this.classLoader = cl;
	}

	@Override
	public Class resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
		Class cl = null;
		try {
			// Passing false loads the class without running its static initializers.
			cl = Class.forName(objectStreamClass.getName(), false, classLoader);
		} catch (ClassNotFoundException e) {
			// resolved below by the default loader
		}
		return cl == null ? super.resolveClass(objectStreamClass) : cl;
	}
}
