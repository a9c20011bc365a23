/*
 * Wraps one private SharedPreferences file named by PREF_NAME, opened anew on each call. Reads
 * fall back to null or false for missing keys. Writes use commit, which saves synchronously and
 * returns whether the write succeeded.
 */
package com.sj4399.pay.settings.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description:Sharepreference 的存储类
 * <p/>
 */
public class SettingsPrefs {
    /**
     * These are mutable statics, so changing PREF_NAME or a key redirects every later call.
     */
    public static String PREF_NAME = "yj_settings_pref";
    /**
     * CloseFloatConfirmHandler sets this key to true when the user confirms hiding the icon.
     */
    public static String KEY_CLOSED = "isclose";
    public static String KEY_POS_X = "pref_pos_x";
    public static String KEY_POS_Y = "pref_pos_Y";
    public static String KEY_ICON_ALPHA = "pref_icon_alpha";

    public static String getString(Context context, String key) {
        SharedPreferences prefes = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return prefes.getString(key, null);
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences prefes = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // A key that was never written reads as false.
        return prefes.getBoolean(key, false);
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences prefes = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefes.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefes = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefes.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
}
