/*
 * Process-wide singleton that fronts UserStore for login state. init must run before any other
 * instance method, because it creates the store, and it also clears a stored session whose token
 * is missing or expired. getUser caches the stored user in memory, and logout clears both storage
 * and cache, then notifies the registered listener.
 */
package com.sj4399.pay.model;

import android.content.Context;

import com.sj4399.pay.wigdet.LoginCallback;
import com.sj4399.pay.wigdet.OnYjLoginDestroyListener;

import java.util.List;

/**
 * 登录管理类
 */
public class LoginManager {
    private static LoginManager instance;
    private OnYjLoginDestroyListener listener;

    private UserStore store;
    private User currentUser;

    private LoginManager() {
    }

    /**
     * Created lazily on the first call, with no locking.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The store is created only once, so later calls ignore their context but still re-check
     * expiry.
     */
    public void init(Context context) {
        if (store == null) {
            store = new UserStore(context);
        }
        if (!store.isLoggedIn()) {
            store.clearUser();
        }
    }

    public void setCurrentUser(User user) {
        this.currentUser = user;
        // saveUser clears storage when the token or uid is null, yet the in-memory user is still
        // replaced.
        store.saveUser(user);
    }

    public void setLoginDestroyListener(OnYjLoginDestroyListener listener) {
        this.listener = listener;
    }

    public void verifyToken(LoginCallback callback) {
        store.checkToken(callback);
    }

    public User getUser() {
        if (currentUser == null) {
            // Storage is read only while nothing is cached; after that, the cached object is
            // returned until logout resets it.
            currentUser = store.getCurrentUser();
        }
        return currentUser;
    }

    public List getHistoryUsers() {
        return store.getHistoryUsers();
    }

    public void logout() {
        store.clearUser();
        currentUser = null;
        if (listener != null) {
            listener.onLoginDestory();
        }
    }

}
