/*
 * Static helpers the SDK uses to build the login authorize URL, encode request parameters, hash
 * strings with MD5, read the app key and secret from manifest meta-data, check network and storage
 * state, and choose a cache directory. buildAuthorizeUrl chains buildClientId, getAppKey,
 * readMetaData and md5, then adds saved usernames from LoginManager through joinUsernames before
 * buildUri assembles the query. getCacheDirPath picks a per-package folder on external storage
 * when it is mounted, otherwise the app cache dir. prepareCacheDirAsync runs that lookup through
 * CacheDirTask on BackgroundExecutor.
 */
package com.sj4399.pay.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.sj4399.pay.a.BackgroundExecutor;
import com.sj4399.pay.exception.PaySdkException;
import com.sj4399.pay.model.LoginManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对外接口工具
 */
public class SdkUtils {

    private static final String TAG = SdkUtils.class.getSimpleName();

    public static Uri buildUri(String url, String type, Bundle params) {
        // Public entry point; the scheme is always https.
        return buildUri(url, type, params, "https");
    }

    private static Uri buildUri(String url, String type, Bundle params, String scheme) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(url);
        builder.path(type);
        // Only String values reach the query; a value stored with putInt or any other non-String
        // type is dropped without notice.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                builder.appendQueryParameter(key, (String) value);
            }
        }
        return builder.build();
    }

    /**
     * 构建用户认证Uri
     *
     * @param context
     * @return
     */
    public static String buildAuthorizeUrl(Context context) {
        Bundle params = new Bundle();
        params.putString("client_id", buildClientId(context));
        params.putString("redirect_uri", "http://www.examplepay.example");
        params.putString("response_type", "token");
        params.putString("auth_action", "LOGIN");
        // The history parameters are added only when some username history exists in prefs or the
        // history file.
        if (LoginManager.getInstance().getHistoryUsers() != null) {
            List<String> listUsers = new ArrayList<String>();
            listUsers.addAll(LoginManager.getInstance().getHistoryUsers());
            // Stored history is oldest first, because addHistoryUser appends new names at the end;
            // reversing puts the most recent login first, so stored a|b|c is sent as c|b|a.
            Collections.reverse(listUsers);
            params.putString("username_history",
                    joinUsernames(listUsers));
            params.putString("expand_ext_login_list", "true");
        }
        Uri uri = buildUri("ptlogin.examplepay.example", "oauth2/authorize.do", params);
        return uri.toString();
    }

    /**
     * toQueryString将Bundle里的参数构建为URL内的参数
     *
     * @param parameters
     * @return
     */
    public static String toQueryString(Bundle parameters) {
        // A null Bundle gives an empty string. Keys are appended as they are, and only values are
        // encoded, with the single-argument URLEncoder.encode. Pair order follows the Bundle's key
        // set.
        if (parameters != null) {
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String key : parameters.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append("&");
                }
                builder.append(key).append("=").append(URLEncoder.encode(parameters.getString(key)));
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * toEncodedQueryString将Bundle里的参数构建为URL内的参数
     *
     * @param parameters
     * @return
     */
    public static String toEncodedQueryString(Bundle parameters, String encode) {
        // Keys and values are both encoded with the given charset, and a null value becomes an
        // empty string, so {uid: null} yields "uid=".
        if (parameters != null) {
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String key : parameters.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append("&");
                }
                try {
                    builder.append(URLEncoder.encode(key, encode)).append("=")
                            .append(URLEncoder.encode(parameters.getString(key) == null ? "" :
                                    parameters.getString(key), encode));
                } catch (UnsupportedEncodingException e) {

                }
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * md5 加密lib
     *
     * @param md5 需要加密的字符串
     * @return string
     */
    public static final String md5(String md5) {
        // Returns the digest as lowercase hex: 16 MD5 bytes become 32 characters. Input bytes come
        // from getBytes with the platform default charset. Returns null only if MD5 is
        // unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(md5.getBytes());
            byte[] digestBytes = digest.digest();
            int len = digestBytes.length;
            // Capacity len << 1 reserves two hex characters per digest byte.
            StringBuilder sb = new StringBuilder(len << 1);

            for (int i = 0; i < len; i++) {
                // Each byte is split into its high and low nibble, so byte 0xA3 gives "a" then
                // "3".
                sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same "key=value&..." format as the Bundle overload, built from a HashMap whose iteration
     * order decides the pair order.
     */
    public static String toQueryString(HashMap<String, String> parameters) {
        if (parameters != null) {
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String key : parameters.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append("&");
                }
                builder.append(key).append("=").append(URLEncoder.encode(parameters.get(key)));
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * joinUsernames将用户名使用"|"连接起来，URL编码方式
     *
     * @param lists
     * @return
     */
    public static String joinUsernames(List<String> lists) {
        // Each name is encoded before joining, so a "|" inside a name becomes %7C and cannot be
        // mistaken for the separator. For example, ["a b", "c"] gives "a+b|c", and an empty list
        // gives "".
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String item : lists) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("|");
            }
            builder.append(URLEncoder.encode(item));
        }
        return builder.toString();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 检测SDcard状态，判断是否可用
     *
     * @return
     */
    public static boolean isSdcardMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only media (MEDIA_MOUNTED_READ_ONLY) returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 由AppKey构建账号请求参数client_id
     *
     * @return clientId 平台内部使用的client_id (MD5)
     */
    public static String buildClientId(Context context) {
        // getAppKey throws PaySdkException when the key is missing or blank, so no client id is
        // built then.
        String clientId = getAppKey(context);
        try {
            // A numeric key is normalised through Integer.valueOf, so "0123" and "123" give the
            // same id. A non-numeric key, or one outside int range, is appended as written.
            clientId = new StringBuilder("examplepay").append(Integer.valueOf(clientId)).toString();
        } catch (NumberFormatException e) {
            clientId = new StringBuilder("examplepay").append(clientId).toString();
        }
        return md5(clientId);
    }

    /**
     * 读取Manifest文件中application节点meta_data中的值
     *
     * @return meta-data值
     */
    private static String readMetaData(Context context, String key) {
        // Any failure looking up the ApplicationInfo leaves info null, and the method returns
        // null.
        ApplicationInfo info = null;
        try {
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {

        }
        String data = null;
        Object obj = null;
        if (info != null) {
            try {
                // If the manifest has no meta-data at all, metaData is null; the resulting
                // exception is logged and obj stays null.
                obj = info.metaData.get(key);
            } catch (Exception e) {
                Log.e(TAG, "检查Manifest文件中meta-data是否配置" + key);
            }
            // A numeric manifest value arrives as an Integer and is turned into its decimal
            // string, such as 1234 to "1234".
            if (obj instanceof Integer) {
                int appId = (Integer) obj;
                data = String.valueOf(appId);
            } else {
                data = (String) obj;
            }
        }
        return data;
    }

    /**
     * @param username 检查
     * @return 检查username是否正确
     */
    public static boolean isValidUsername(String username) {
        // The whole string must be 1 to 35 word characters (letters, digits, underscore). So
        // "user_01" passes, while "user.name" and "" fail.
        Pattern pattern = Pattern.compile("(\\w){1,35}");
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    /**
     * 获取App Key
     *
     * @param context
     * @return
     */
    public static String getAppKey(Context context) {
        // A missing value and a whitespace-only value throw different PaySdkException messages. A
        // valid value is returned untrimmed.
        String value = readMetaData(context, "YJ_APPKEY");
        if (value == null) {
            throw new PaySdkException("找不到AppKey!检查Manifest是否配置AppKey.");
        } else if ("".equals(value.trim())) {
            throw new PaySdkException("AppKey不能为空!请检查您的配置!");
        }
        return value;
    }

    /**
     * 获取App Secret
     *
     * @param context
     * @return
     */
    public static String getAppSecret(Context context) {
        String value = readMetaData(context, "YJ_APPSECRET");
        if (value == null) {
            throw new PaySdkException("找不到AppSecret!检查Manifest是否配置AppSecret.");
        } else if ("".equals(value.trim())) {
            throw new PaySdkException("AppSecret不能为空!请检查您的配置!");
        }
        return value;
    }

    /**
     * 检查是否有网络
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isAvailable();
        } else {
            return false;
        }
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 准备缓存目录的异步，防止主线程的处理。
     */
    public static void prepareCacheDirAsync(Context context) {
        // The task discards the path; calling this early creates the external directory off the
        // calling thread before later file writes need it.
        BackgroundExecutor.execute(new CacheDirTask(context));
    }

    /**
     * SD卡可用时使用SD卡上的SDK目录，否则使用应用缓存目录
     */
    public static String getCacheDirPath(Context context) {
        // The external path ends with a separator but the internal cache path does not. Callers
        // join the result with new File(parent, name), which handles both forms. An IOException
        // from getCanonicalPath returns null.
        String path = null;
        try {
            if (isSdcardMounted()) {
                path = new StringBuilder(Environment.getExternalStorageDirectory().getCanonicalPath())
                        .append(File.separator).append("examplepay_sdk")
                        .append(File.separator).append(context.getPackageName()).append(File.separator).toString();
                File temp = new File(path);
                if (!temp.exists()) {
                    // The mkdirs result is not checked; a failure only shows up later when files
                    // are opened in this directory.
                    temp.mkdirs();
                }
            } else {
                path = context.getCacheDir().getCanonicalPath();
            }
            return path;
        } catch (IOException e) {
            return null;
        }
    }
}
