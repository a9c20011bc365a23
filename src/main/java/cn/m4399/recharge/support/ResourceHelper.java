package cn.m4399.recharge.support;

import android.content.Context;

/**
 * Looks up resources by name in the application's own package; init must run before any lookup.
 */
public class ResourceHelper {
    private static Context mContext;

    public static void init(Context context) {
        // The application context, so the static field keeps no Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns 0 when no resource has that name and type.
     */
    public static int getResourceId(String name, String type) {
        // Throws NullPointerException when init has not run.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public static int getViewId(String name) {
        return getResourceId(name, "id");
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    public static int getStringResId(String name) {
        return getResourceId(name, "string");
    }

    /**
     * Throws when no string has that name.
     */
    public static String getString(String name) {
        // An unknown name gives id 0, which getString rejects with Resources.NotFoundException.
        return mContext.getString(getStringResId(name));
    }
}
