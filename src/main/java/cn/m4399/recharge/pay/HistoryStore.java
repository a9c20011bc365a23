/*
 * Keeps a few values across launches in a Properties file named history, inside the app-private
 * directory history: a use counter, a saved type, a support-excess flag and a JSON config. Every
 * key and value goes through DesCipher.encode before storing and through DesCipher.decode after
 * reading. Each save reloads the whole file, merges in the new pair and writes everything back, so
 * other keys survive. Read failures yield empty properties, so each getter falls back to its
 * default.
 */
package cn.m4399.recharge.pay;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.recharge.support.DesCipher;

public class HistoryStore {
    public static void incrementTimes(Context context) {
        Properties properties = new Properties();
        // A stored 4 becomes 5; a missing or unparsable value counts as 0 and becomes 1.
        int times = getTimes(context);
        properties.put(DesCipher.encode("times"), DesCipher.encode("" + (times + 1)));
        mergeProperties(context, properties);
    }

    public static int getTimes(Context context) {
        String times = loadValue(context, "times");
        int rs = 0;
        if (times != null) {
            try {
                rs = Integer.parseInt(times);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    public static void saveType(Context context, String type) {
        Properties props = new Properties();
        props.put(DesCipher.encode("type"), DesCipher.encode(type));
        mergeProperties(context, props);
    }

    public static int getType(Context context) {
        String types = loadValue(context, "type");
        // Returns 9999 when the value is missing or not an integer, the same default
        // BankTabActivity uses for a missing channel id.
        int rs = 9999;
        if (types != null) {
            try {
                rs = Integer.parseInt(types);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    public static void saveSupportExcess(Context context,
                                         boolean support) {
        String bool = support ? "true" : "false";
        Properties props = new Properties();
        props.put(DesCipher.encode("support_excess"), DesCipher.encode(bool));
        mergeProperties(context, props);
    }

    public static boolean isSupportExcess(Context context) {
        String bool = loadValue(context, "support_excess");
        // Only the exact string "true" counts; a missing value or any other text gives false.
        return bool == null ? false : bool.equals("true");
    }

    public static void saveRecConfig(Context context,
                                     String config) {
        Properties props = new Properties();
        props.put(DesCipher.encode("rec_config"), DesCipher.encode(config));
        mergeProperties(context, props);
    }

    /**
     * Returns null when nothing is stored or when the stored text is not valid JSON.
     */
    public static JSONObject getRecConfig(Context context) {
        JSONObject obj = null;
        String configStr = loadValue(context, "rec_config");
        try {
            if (configStr != null) {
                obj = new JSONObject(configStr);
            }
        } catch (JSONException ignored) {
        }
        return obj;
    }

    private static String loadValue(Context context, String key) {
        String value = null;
        Properties props = loadProperties(context);
        if (props != null) {
            // The lookup key is encoded too, so it matches the encoded key written by the save
            // methods.
            value = props.getProperty(DesCipher.encode(key));
        }
        if (value != null) {
            value = DesCipher.decode(value);
        }
        return value;
    }

    private static Properties loadProperties(Context mContext) {
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            File appDir = mContext.getApplicationContext().getDir("history",
                    Context.MODE_PRIVATE);
            StringBuilder path = new StringBuilder(appDir.getPath());
            path.append(File.separator);
            path.append("history");
            in = new FileInputStream(path.toString());
            // A missing or unreadable file throws here and is ignored, leaving the returned
            // Properties empty rather than null.
            properties.load(in);
        } catch (Exception ignored) {
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return properties;
    }

    private static void storeProperties(Context mContext, Properties properties) {
        FileOutputStream out = null;
        try {
            File appDir = mContext.getApplicationContext().getDir("history",
                    Context.MODE_PRIVATE);
            File historyFile = new File(appDir, "history");
            // Same path that loadProperties builds by hand; the stream truncates the file, and the
            // whole set is rewritten.
            out = new FileOutputStream(historyFile);
            properties.store(out, null);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void mergeProperties(Context context, Properties properties) {
        Properties old = loadProperties(context);
        // putAll lets new values replace old ones under the same encoded key.
        old.putAll(properties);
        storeProperties(context, old);
    }
}
