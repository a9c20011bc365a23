/*
 * Drives UserYj4399 through TestHost, reading the "code:message" strings it reports into
 * TestHost.actions. init builds the plug-in on a fresh start, waits for the "0:" init report and
 * clears actions, so each test compares only its own reports. Signing in goes through the login
 * dialog's WebView by handing the sign-in url to its WebViewClient. storeUser plants a user in
 * LoginManager so tests can check auto-login, token rejection and expiry without the dialog. The
 * StandInServer counters and flags then show what went over the network.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.c.DeviceInfo;
import com.sj4399.pay.c.LaunchTracker;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.AutoLoginDialog;
import com.sj4399.pay.wigdet.LoginDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The user plug-in's jobs, as the framework host drives UserYj4399. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * The report of a successful sign-in: code 2 followed by the uid and user name as JSON.
     */
    private static final String ALICE = "2:{\"uid\":\"10001\",\"username\":\"alice\"}";

    private Activity activity;

    /** A game (re)start: fresh plug-in state and a launch that LaunchTracker reports. */
    private Activity start() {
        activity = TestHost.start();
        LaunchTracker.enabled = true; // once per process
        return activity;
    }

    private UserYj4399 init() {
        UserYj4399 plugin = new UserYj4399(start());
        // Waits for the "0:" init report, then clears actions so that assertions see only what the
        // test triggers.
        TestHost.waitFor(() -> TestHost.actions.contains("0:"));
        TestHost.actions.clear();
        return plugin;
    }

    private static Dialog openLoginDialog(UserYj4399 plugin) {
        plugin.login();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in on the open login dialog's page, which is redirected to the callback url. */
    private static void signIn(Dialog dialog, String name) {
        // The size is taken first, so the wait ends on a new report even when earlier ones remain.
        int before = TestHost.actions.size();
        WebView webView = TestHost.find(dialog.getWindow().getDecorView(), WebView.class);
        // shouldOverrideUrlLoading with the sign-in url stands for the page being redirected to
        // the callback.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TestHost.signIn(name));
        TestHost.waitFor(() -> TestHost.actions.size() > before);
    }

    private static void signIn(UserYj4399 plugin, String name) {
        signIn(openLoginDialog(plugin), name);
    }

    private static void storeUser(String token, long expiredAt) {
        User user = new User();
        user.setUid("10001");
        user.setUserName("alice");
        user.setAccessToken(token);
        // expiredAt is in seconds; callers add or subtract from currentTimeMillis / 1000.
        user.setExpiredAt(expiredAt);
        LoginManager.getInstance().setCurrentUser(user);
    }

    @Test
    public void initReportsOneWithoutSecretAndZeroOnceComplete() {
        start();
        // Without the secret, init reports "1:" and a later login reports "1:initSDK fail!". With
        // it, a new plug-in reports "0:".
        Wrapper.setDeveloperInfo(TestHost.developerInfo(false));
        UserYj4399 plugin = new UserYj4399(activity);
        TestHost.waitFor(() -> TestHost.actions.size() == 1);
        plugin.login();
        TestHost.waitFor(() -> TestHost.actions.size() == 2);
        Wrapper.setDeveloperInfo(TestHost.developerInfo(true));
        new UserYj4399(activity);
        TestHost.waitFor(() -> TestHost.actions.size() == 3);
        assertEquals(Arrays.asList("1:", "1:initSDK fail!", "0:"), TestHost.actions);
    }

    @Test
    public void loginOfNewUserReportsServersExt() {
        UserYj4399 plugin = init();
        signIn(plugin, "alice");
        assertEquals(Arrays.asList(ALICE), TestHost.actions);
        assertTrue(plugin.isLogined());
        assertEquals("10001", plugin.getUserID());
    }

    @Test
    public void tokenRejectedByLoginServerReportsFive() {
        UserYj4399 plugin = init();
        // A token lifetime of 0 makes the login server reject the token: the plug-in reports
        // "5:status fail" and stays logged out.
        StandInServer.setTokenLifetime(0);
        signIn(plugin, "alice");
        assertEquals(Arrays.asList("5:status fail"), TestHost.actions);
        assertFalse(plugin.isLogined());
    }

    @Test
    public void closeButtonAndBackReportCancel() {
        UserYj4399 plugin = init();
        Dialog dialog = openLoginDialog(plugin);
        // The first ImageView in the dialog's view tree is clicked as the close button.
        TestHost.find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        TestHost.waitFor(() -> TestHost.actions.size() == 1);
        assertFalse(dialog.isShowing());
        dialog = openLoginDialog(plugin);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> TestHost.actions.size() == 2);
        assertFalse(dialog.isShowing());
        // The close button and the back key both report "6:login failed.".
        assertEquals(Arrays.asList("6:login failed.", "6:login failed."), TestHost.actions);
        assertFalse(plugin.isLogined());
    }

    @Test
    public void callbackValuesKeepTheirAmpersandsAndEqualSigns() {
        // A name containing & and = must come back whole, so the callback values are not split on
        // those characters.
        signIn(init(), "tom&jerry=1");
        assertEquals("tom&jerry=1", YjPaymentApi.getInstance().getUser().getUserName());
    }

    @Test
    public void storedUserLogsInAutomaticallyAfterRestart() {
        signIn(init(), "alice");
        // init restarts the host while the stored user remains, so login goes through
        // AutoLoginDialog and reports the same ALICE.
        UserYj4399 plugin = init();
        plugin.login();
        TestHost.waitFor(() -> !TestHost.actions.isEmpty());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AutoLoginDialog));
        assertEquals(Arrays.asList(ALICE), TestHost.actions);
        assertTrue(plugin.isLogined());
        assertFalse(StandInServer.servedPlain("dev.api.examplepay.example/Rest?ac=checkToken"));
    }

    @Test
    public void invalidStoredTokenLogsOutAndOpensLoginDialogAgain() {
        UserYj4399 plugin = init();
        // The token expires an hour ahead, so it passes the expiry check, and only the server's
        // verification rejects it.
        storeUser("forged", System.currentTimeMillis() / 1000 + 3600);
        Dialog dialog = openLoginDialog(plugin);
        assertEquals("验证失败,请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(YjPaymentApi.getInstance().getUser());
        signIn(dialog, "alice");
        // a later auto-login in the same run gets its verify result too
        plugin.login();
        TestHost.waitFor(() -> TestHost.actions.size() == 2);
        assertEquals(Arrays.asList(ALICE, ALICE), TestHost.actions);
    }

    @Test
    public void noNetworkOnlyToasts() {
        UserYj4399 plugin = init();
        storeUser("forged", System.currentTimeMillis() / 1000 + 3600);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        plugin.login();
        // Idling the main looper runs the posted toast, so it can be read without waiting on
        // actions.
        ShadowLooper.idleMainLooper();
        assertEquals("网络异常,请检查网络!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(TestHost.actions.isEmpty());
    }

    @Test
    public void userSurvivesInCacheFilesAndFiveNamesGoToAuthorizeUrl() {
        UserYj4399 plugin = init();
        // Six users are signed in one after another, each after a logout.
        for (String name : new String[] {"u1", "u2", "u3", "u4", "u5", "u6"}) {
            plugin.logout();
            signIn(plugin, name);
        }
        // prefs lost, the cache files kept: the user and the names come from the files
        activity.getSharedPreferences("pref_4399_charge", 0).edit().clear().commit();
        plugin = init();
        assertEquals("u6", YjPaymentApi.getInstance().getUser().getUserName());
        plugin.login();
        TestHost.waitFor(() -> TestHost.actions.size() == 1);
        plugin.logout();
        WebView webView = TestHost.find(openLoginDialog(plugin).getWindow().getDecorView(), WebView.class);
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://ptlogin.examplepay.example/oauth2/authorize.do", url.buildUpon().clearQuery().toString());
        // Only five names go to the authorize url, newest first: u6 back to u2, and u1 is dropped.
        assertEquals("u6|u5|u4|u3|u2", url.getQueryParameter("username_history"));
    }

    @Test
    public void expiredUserIsClearedAtInit() {
        init();
        // One second in the past counts as expired, so the next init clears the user.
        storeUser("old", System.currentTimeMillis() / 1000 - 1);
        init();
        assertNull(YjPaymentApi.getInstance().getUser());
    }

    @Test
    public void logoutReportsSevenOnlyWhenLoggedIn() {
        UserYj4399 plugin = init();
        // Logging out while logged out reports nothing, which is why the list holds only ALICE and
        // then the code 7.
        plugin.logout();
        signIn(plugin, "alice");
        plugin.logout();
        TestHost.waitFor(() -> TestHost.actions.size() == 2);
        assertEquals(Arrays.asList(ALICE, "7:logout success"), TestHost.actions);
        assertFalse(plugin.isLogined());
        assertNull(YjPaymentApi.getInstance().getUser());
        assertTrue(plugin.isSupportFunction("logout") && plugin.isSupportFunction("destroy"));
        assertFalse(plugin.isSupportFunction("login") || plugin.isSupportFunction("pay"));
    }

    @Test
    public void destoryClosesTheLoginDialog() {
        UserYj4399 plugin = init();
        Dialog dialog = openLoginDialog(plugin);
        // Closing happens on the main looper, which is idled before the check.
        plugin.destory();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchIsReportedNewThenOldAndEachLoginIsLogged() {
        UserYj4399 plugin = init();
        // The first start logs one launch, and the sign-in then logs one login.
        TestHost.waitFor(() -> StandInServer.getStatCount("/statistics_mobile/log.js") == 1);
        assertEquals(1, DeviceInfo.getNewUserState(activity));
        signIn(plugin, "alice");
        TestHost.waitFor(() -> StandInServer.getStatCount("/exchange_mobile/log.js") == 1);
        init().login(); // the stand-in's counts start again here
        TestHost.waitFor(() -> StandInServer.getStatCount("/statistics_mobile/log.js") == 1
                && StandInServer.getStatCount("/exchange_mobile/log.js") == 1);
        assertEquals(1, DeviceInfo.getNewUserState(activity));
    }
}
