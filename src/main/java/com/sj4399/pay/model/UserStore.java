/*
 * Persists the logged-in user and up to five recent usernames in two places: PrefsStore keys and
 * files in the directory from SdkUtils.getCacheDirPath. Reads try prefs first and fall back to the
 * files, so either copy alone can restore a session. historyUsers is an in-memory, oldest-first
 * list that addHistoryUser seeds from storage on first use, then trims and writes back to both
 * places. checkToken stores the callback and launches TokenCheckTask, which reads context and
 * callback from this object.
 */
package com.sj4399.pay.model;

import android.content.Context;

import com.sj4399.pay.internal.PrefsStore;
import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.internal.UserSerializer;
import com.sj4399.pay.wigdet.LoginCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地存储封装
 * 用户信息的读取、存储；缓存历史用户
 */
public class UserStore {
    private static final String TAG = UserStore.class.getSimpleName();

    Context         context;
    LoginCallback   callback;
    /**
     * Oldest username at index 0; addHistoryUser caps it at five entries.
     */
    private List historyUsers = new ArrayList(
            5);

    protected UserStore(Context context) {
        this.context = context;
    }

    // Prefs
    private void saveUserInfo(User user) {
        PrefsStore.putObject(context, "user_info", user);
    }

    // SDcard
    private void writeHistoryFile(String contents) {
        try {
            // The whole file is overwritten on each write with one line of joined names.
            File file = new File(SdkUtils.getCacheDirPath(context), "hdata.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(outputStream));
            bw.write(contents);
            bw.flush();
            bw.close();
            outputStream.close();
        } catch (IOException e) {
            System.out.println("save history to sdcard error"
                    + e.getMessage());
        }
    }

    // SDcard
    private void writeUserFile(User user) {
        try {
            File file = new File(SdkUtils.getCacheDirPath(context),
                    "udata");
            FileOutputStream output = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(output);
            // The user is turned into a string by UserSerializer, and that string is written as
            // one serialized object; readUserFile expects the same shape.
            oos.writeObject(UserSerializer.serialize(user));
            output.flush();
            oos.flush();
            output.close();
            oos.close();
        } catch (IOException e) {
        }
    }

    private String readHistoryFile() {
        String result = null;
        try {
            File file = new File(SdkUtils.getCacheDirPath(context), "hdata.txt");
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    inputStream));
            // Only the first line is read, matching the single line that writeHistoryFile writes.
            // A missing file yields null.
            result = br.readLine();
            br.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return result;
    }

    private User getUserFromPrefs() {
        return (User) PrefsStore.getObject(context, "user_info");
    }

    private User readUserFile() {
        File file = new File(SdkUtils.getCacheDirPath(context),
                "udata");
        User user = null;
        try {
            FileInputStream fs = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fs);
            String data = (String) ois.readObject();
            user = (User) UserSerializer.deserialize(data);
            fs.close();
        } catch (Exception e) {
            // A ClassNotFoundException deletes the file so later reads do not fail the same way.
            // Other errors are printed, and null is returned.
            if (e instanceof ClassNotFoundException) {
                if (file.exists()) {
                    file.delete();
                }
            } else {
                System.out.println("userDao read from sdcard=" + e.toString());
            }
        }
        return user;
    }

    /**
     * 本地保存的5个历史用户
     */
    protected List getHistoryUsers() {
        String lastUsers = PrefsStore.getString(context,
                "history_user");
        if (lastUsers == null) {
            lastUsers = readHistoryFile();
        }
        // Returns a fixed-size list from Arrays.asList, e.g. "a|b" gives [a, b]. Names stay in the
        // encoded form produced by joinUsernames.
        List users = lastUsers != null ? Arrays.asList(lastUsers
                .split("\\|")) : null;
        return users;
    }

    /**
     * 本地保存用户
     */
    protected void saveUser(User user) {
        // A user lacking a token or uid wipes any stored session instead, and the history is left
        // unchanged.
        if (user.getAccessToken() == null || user.getUid() == null) {
            clearUser();
        } else {
            addHistoryUser(user.getUserName());
            saveUserInfo(user);
            writeUserFile(user);
        }
    }

    public void checkToken(LoginCallback callback) {
        this.callback = callback;
        TokenCheckTask task = new TokenCheckTask(this);
        task.execute();
    }

    protected void addHistoryUser(String username) {
        // The list is seeded from storage only while empty, so stored history is loaded once per
        // UserStore.
        if (historyUsers.isEmpty() && getHistoryUsers() != null) {
            historyUsers.addAll(getHistoryUsers());
        }
        // An already-listed name causes no reorder and no write. With five stored names a|b|c|d|e,
        // adding f drops a and saves b|c|d|e|f.
        if (!historyUsers.contains(username)) {
            if (historyUsers.size() < 5) {
                historyUsers.add(username);
            } else {
                historyUsers.remove(0);
                historyUsers.add(username);
            }
            PrefsStore.putString(context, "history_user",
                    SdkUtils.joinUsernames(historyUsers));
            writeHistoryFile(SdkUtils.joinUsernames(historyUsers));
        }
    }

    protected User getCurrentUser() {
        // Prefs take precedence; the file copy is read only when prefs hold no user.
        User user = getUserFromPrefs();
        if (user == null) {
            user = readUserFile();
        }
        return user;
    }

    protected void clearUser() {
        // Only the session is removed; username history in prefs and hdata.txt is kept.
        PrefsStore.remove(context, "user_info");
        File file = new File(SdkUtils.getCacheDirPath(context),
                "udata");
        if (file.exists()) {
            file.delete();
        }
    }

    protected boolean isLoggedIn() {
        if (getCurrentUser() != null) {
            User user = getCurrentUser();
            long now = System.currentTimeMillis();
            // Expiry is stored in seconds and converted to milliseconds before comparing, so
            // expiredAt 1000 means 1,000,000 ms. A null token counts as logged out even before
            // expiry.
            long expiredAt = user.getExpiredAt() * 1000L;
            return user.getAccessToken() != null && now < expiredAt;
        }
        return false;
    }

}
