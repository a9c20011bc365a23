/*
 * Single entry point for login and payment. init must run first with an Activity context, because
 * it sets the static context, the processor and the dialogs that other methods use without null
 * checks. charge checks the network and the order, logs in first if needed, then loads
 * configuration and dispatches to the recharge center or the web dialog through the callback
 * classes. Handler messages 1 and 0 release and restore the float window around each dialog, and
 * loginIdle stops two logins from overlapping.
 */
package com.sj4399.pay;

import android.content.Context;
import android.os.Handler;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.GameInfo;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.a.UnionQuery;
import com.sj4399.pay.settings.FloatWindowManager;
import com.sj4399.pay.settings.a.SettingsPrefs;
import com.sj4399.pay.c.LaunchTracker;
import com.sj4399.pay.wigdet.AutoLoginDialog;
import com.sj4399.pay.wigdet.ConfigLoadingDialog;
import com.sj4399.pay.wigdet.LoginDialog;
import com.sj4399.pay.wigdet.OnYjLoginDestroyListener;
import com.sj4399.pay.wigdet.OnYjLoginListener;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

public class YjPaymentApi {

    private static YjPaymentApi instance = null;
    static Context appContext;
    // 判断是否在请求登录
    boolean loginIdle = true;
    private LoginDialog loginDialog;
    RechargePayProcessor rechargeProcessor;
    AutoLoginDialog autoLoginDialog;
    ConfigLoadingDialog configDialog;

    /**
     * The handler uses Handler's default constructor, so it binds to the looper of the thread that
     * first calls getInstance, and that thread must have a looper.
     */
    Handler handler = new ControlMessageHandler(this);

    private YjPaymentApi() {
    }

    void payWithWebDialog(Order order, User user,
                          final OnYjPayResultListener listener) {
        handler.sendEmptyMessage(1);
        rechargeProcessor.payWithWebDialog(order, user, new PayResultCallback(this, listener));
    }

    private void showLoginDialog(OnYjLoginListener listener) {
        handler.sendEmptyMessage(1);
        // If a login is already running, no dialog opens and the listener gets no call.
        if (loginIdle) {
            loginIdle = false;
            loginDialog = new LoginDialog(appContext, new LoginSessionCallback(this, listener));
            loginDialog.show();

        }

    }

    /**
     * Returns true when the order is invalid and shows a toast for the first check that fails:
     * null, an amount of 0 or below, a blank mark, then a mark rejected by isValidUsername. For
     * example, an amount of 0 stops at the second check.
     */
    private boolean validateOrder(Order order) {
        boolean result = false;
        if (order == null) {
            SdkUtils.showToast(appContext, "Order不能为null!");
            result = true;
        } else if (order.getAmount() <= 0) {
            SdkUtils.showToast(appContext, "充值金额必须大于0");
            result = true;
        } else if (order.getMark() == null || order.getMark().trim().equals("")) {
            SdkUtils.showToast(appContext, "mark不能为空");
            result = true;
        } else if (!order.getMark().equals("") && order.getMark() != null
                && !SdkUtils.isValidUsername(order.getMark())) {
            SdkUtils.showToast(appContext, "mark只能有数字与字母组成,且长度不超过35");
            result = true;
        }
        return result;
    }

    private void initDialogs() {
        autoLoginDialog = new AutoLoginDialog(appContext);
        autoLoginDialog.setMessage("正在自动登录中...");
        configDialog = new ConfigLoadingDialog(appContext);
        configDialog.setCanceledOnTouchOutside(false);
        configDialog.setMessage("正在加载配置...");
    }

    /**
     * Shows the loading dialog and queries configuration; ConfigLoadCallback later dismisses the
     * dialog and chooses the payment path.
     */
    void loadConfigThenPay(Order order, OnYjPayResultListener listener, User user) {

        configDialog.show();
        UnionQuery.query(appContext, new ConfigLoadCallback(this, order, user, listener));
    }

    final void payWithRechargeCenter(Order order, User user, GameInfo model, final OnYjPayResultListener listener) {
        rechargeProcessor.payWithRechargeCenter(order, user, model, new PayCompleteCallback(this, listener));
    }


    final void restoreFloatWindow() {
        // Both a logged-in user and a cleared closed flag are needed here; each successful login
        // clears the flag.
        if (LoginManager.getInstance().getUser() != null && !SettingsPrefs.getBoolean(appContext, SettingsPrefs.KEY_CLOSED)) {
            FloatWindowManager.getInstance(appContext).startFloat();
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static YjPaymentApi getInstance() {
        if (instance == null) {
            instance = new YjPaymentApi();
        }
        return instance;
    }

    public void charge(Order order, OnYjPayResultListener listener) {


        // Without a network only a toast appears, and the listener receives no call. The same
        // holds for an invalid order.
        if (!SdkUtils.isNetworkAvailable(appContext)) {
            SdkUtils.showToast(appContext, "网络异常,请检查网络!");
        } else {
            handler.sendEmptyMessage(1);
            // validateOrder returns true on failure, so the negation goes on only for a valid
            // order. A missing user is routed through the login dialog first.
            if (!validateOrder(order)) {
                if (getUser() == null) {
                    showLoginDialog(new LoginThenPayCallback(this, listener, order));
                } else {
                    loadConfigThenPay(order, listener, getUser());
                }
            }
        }

    }

    /**
     * Releases the float window and the recharge center, and closes the login dialog if it is
     * showing.
     */
    public void destory() {
        FloatWindowManager.getInstance(appContext).release();
        rechargeProcessor.release();
        if (loginDialog != null && loginDialog.isShowing())
            loginDialog.dismiss();
    }

    /**
     * The destroy listener, when given, is registered before logout is called.
     */
    public void destoryLogin(OnYjLoginDestroyListener destroyListener) {
        FloatWindowManager.getInstance(appContext).release();
        if (destroyListener != null) {
            LoginManager.getInstance().setLoginDestroyListener(destroyListener);
        }
        LoginManager.getInstance().logout();

    }

    public User getUser() {
        return LoginManager.getInstance().getUser();
    }

    /**
     * The context is stored statically. It must be an Activity, because later callbacks cast it to
     * call runOnUiThread.
     */
    public void init(Context context) {
        appContext = context;
        rechargeProcessor = new RechargePayProcessor(appContext);
        LoginManager.getInstance().init(context);
        LaunchTracker.trackLaunch(context);

        initDialogs();
        SdkUtils.prepareCacheDirAsync(context);
    }

    public void openLogin(OnYjLoginListener listener) {
        if (!SdkUtils.isNetworkAvailable(appContext)) {
            SdkUtils.showToast(appContext, "网络异常,请检查网络!");
        } else if (!loginIdle) {
            SdkUtils.showToast(appContext, "正在登录中,不要着急哦...");
        } else if (getUser() != null) {
            if (loginIdle) {
                loginIdle = false;
            }
            autoLoginDialog.show();
            LoginManager.getInstance().verifyToken(new LoginResultHandler(this, listener));
        } else {
            showLoginDialog(listener);
        }


    }


}
