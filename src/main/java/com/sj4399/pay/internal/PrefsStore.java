/*
 * Stores strings and Java-serialized objects in one private shared preferences file. Objects are
 * serialized, Base64-encoded by UserSerializer and saved as strings, and getObject reverses these
 * steps. Every write uses commit, so it blocks until the change is stored and reports success as a
 * boolean.
 */
package com.sj4399.pay.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PrefsStore {
	
	public static Object getObject(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences("pref_4399_charge", Context.MODE_PRIVATE);
		
		// A missing key returns null without any decoding.
		String encoded = pref.getString(key, null);
		Object object = null;
		
		if (encoded != null) {
			try {
				byte[] data = UserSerializer.decode(encoded);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				ObjectInputStream ois = new ObjectInputStream(bis);
				object = ois.readObject();
			} catch (Exception e) {
				// Any decoding or deserialization failure, such as a damaged string, is returned
				// as null rather than thrown.
				object = null;
			}
		}
		
		return object;
	}
	
	public static boolean putObject(Context ctx, String key, Object obj) {
		SharedPreferences pref = ctx.getSharedPreferences("pref_4399_charge", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
		} catch (IOException e) {
			// ignore;
		}
		
		// Base64 turns the binary serialized form into text that SharedPreferences can hold.
		String encoded = UserSerializer.encode(bos.toByteArray());		
		editor.putString(key, encoded);
		
		// commit returns false when the change could not be written.
		return editor.commit();
	}
	
	public static boolean putString(Context ctx, String key, String str) {
		SharedPreferences pref = ctx.getSharedPreferences("pref_4399_charge", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, str);
		
		return editor.commit();
	}
	
	public static String getString(Context ctx, String key) {
		// Returns null when the key is missing.
		return getString(ctx, key, null);
	}
	
	public static String getString(Context ctx, String key, String defValue) {
		SharedPreferences pref = ctx.getSharedPreferences("pref_4399_charge", Context.MODE_PRIVATE);
		return pref.getString(key, defValue);
	}
	
	public static boolean remove(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences("pref_4399_charge", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		
		return editor.commit();
	}
	
}
