package cn.m4399.recharge.support;

import android.util.Log;

/**
 * Writes a tagged message, any object given as its string value.
 */
public class SdkLog {
    public static void d(String tag, Object message) {
        // A null message is logged as "null" instead of throwing.
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }
}
