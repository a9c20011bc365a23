/*
 * Drives IAPOnlineYj4399 the way the framework host does, with TestHost resetting shared static
 * state and collecting each pay result as "code:msg" in TestHost.payResults. Most tests start the
 * plug-in, wait for its init result 5 and optionally log in through UserYj4399. They then call
 * payForProduct and act on the WebPayDialog, either through the page's "local_obj" JsBridge or
 * with the back key. waitForResults pins the exact number of results, so a test fails both on a
 * missing report and on an extra one. The last test calls YjPaymentApi.charge directly to check
 * how it refuses bad orders.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.wigdet.JsBridge;
import com.sj4399.pay.wigdet.LoginDialog;
import com.sj4399.pay.wigdet.OnYjPayResultListener;
import com.sj4399.pay.wigdet.WebPayDialog;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The pay plug-in's jobs as the framework host calls them, through the SDK's web pay dialog. */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {
    /**
     * Set by startPlugin and read by login and the no-network test, so tests that use it call
     * startPlugin first.
     */
    private Activity activity;

    /** Host start with the web pay page chosen by the union config. */
    private IAPOnlineYj4399 startPlugin() {
        activity = TestHost.start();
        // Union state 1 picks the web pay page that payDialog expects; it is set after
        // TestHost.start because start resets StandInServer.
        StandInServer.setUnionState(1);
        IAPOnlineYj4399 iap = new IAPOnlineYj4399(activity);
        // Waits for the init result "5:" so each test begins with exactly one pay result, which is
        // why later counts start at 2.
        TestHost.waitFor(() -> TestHost.payResults.contains("5:"));
        return iap;
    }

    /** Signs in on the login dialog that is showing. */
    private static void signIn() {
        TestHost.signInOnLoginDialog("alice");
    }

    /** Logs in as the user plug-in does. */
    private void login() {
        new UserYj4399(activity).login();
        signIn();
        // Returns once the user plug-in has reported an action whose code is 2.
        TestHost.waitFor(() -> TestHost.actions.stream().anyMatch(action -> action.startsWith("2:")));
    }

    /** The web pay dialog once it shows, after checking the pay page it opened on. */
    private static WebPayDialog payDialog(String money, IAPOnlineYj4399 iap) {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebPayDialog);
        WebPayDialog dialog = (WebPayDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf(TestHost.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay-gateway.example/pay?"));
        // The money value counts only when followed by "&" or at the end of the url, so money=1
        // does not match a url holding money=19.
        assertTrue(url, url.contains("money=" + money + "&") || url.endsWith("money=" + money));
        // The order id must be "EL" followed by digits, and the page must get it as mark.
        assertTrue(url, iap.getOrderId().matches("EL\\d+") && url.contains("mark=" + iap.getOrderId()));
        return dialog;
    }

    private static String lastResult() {
        // Throws on an empty list, so callers wait for results first.
        return TestHost.payResults.get(TestHost.payResults.size() - 1);
    }

    private static void waitForResults(int count) {
        TestHost.waitFor(() -> TestHost.payResults.size() >= count);
        // Checking the exact size after the wait catches a second report for the same payment; the
        // message lists every result so far.
        assertEquals(TestHost.payResults.toString(), count, TestHost.payResults.size());
    }

    @Test
    public void initReportsFiveOrSixWithoutACredential() {
        Activity activity = TestHost.start();
        // Without uApiSecret the init reports code 6 with "initSDK failed!"; the complete info
        // then lets a second instance report 5.
        Wrapper.setDeveloperInfo(TestHost.developerInfo(false));
        new IAPOnlineYj4399(activity);
        waitForResults(1);
        assertEquals("6:initSDK failed!", lastResult());
        Wrapper.setDeveloperInfo(TestHost.developerInfo(true));
        new IAPOnlineYj4399(activity);
        waitForResults(2);
        assertEquals("5:", lastResult());
    }

    @Test
    public void paysAfterLoggingInFirst() {
        IAPOnlineYj4399 iap = startPlugin();
        // No user is logged in yet, so the payment first shows the login dialog and the pay page
        // follows the sign-in; 6.5 × 3 = 19.5 is expected to open the page with money=19.
        iap.payForProduct(TestHost.product("6.5", "3"));
        signIn();
        WebPayDialog dialog = payDialog("19", iap);
        JsBridge bridge = (JsBridge) shadowOf(TestHost.find(dialog.getWindow().getDecorView(), WebView.class))
                .getJavascriptInterface("local_obj");
        // A page code of 10000 reaches the game with the plug-in's own result text, not the page's
        // "ok".
        bridge.payResult("{\"code\":10000,\"result\":\"ok\"}");
        bridge.close();
        waitForResults(2);
        assertEquals("0:pay complete:{code:10000,result:\"充值成功\"}", lastResult());
        assertFalse(dialog.isShowing());
        assertFalse(StandInServer.servedPlain("exchange.paysdk.example/union"));
    }

    @Test
    public void backOnTheUnpaidPageCancels() {
        IAPOnlineYj4399 iap = startPlugin();
        login();
        // A total of 0.1 × 3 = 0.3 is still expected to open the page with money=1.
        iap.payForProduct(TestHost.product("0.1", "3"));
        WebPayDialog dialog = payDialog("1", iap);
        // Back before the page reported any result ends the payment as a cancel, code 2.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForResults(2);
        assertEquals("2:pay cancel.", lastResult());
    }

    @Test
    public void anEmptyPayResultEndsWithCode10001() {
        IAPOnlineYj4399 iap = startPlugin();
        login();
        iap.payForProduct(TestHost.product("6", "1"));
        WebPayDialog dialog = payDialog("6", iap);
        WebView page = TestHost.find(dialog.getWindow().getDecorView(), WebView.class);
        ((JsBridge) shadowOf(page).getJavascriptInterface("local_obj")).payResult("");
        TestHost.waitFor(() -> true);
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForResults(2);
        assertEquals("0:pay complete:{code:10001,result:\"充值失败\"}", lastResult());
    }

    @Test
    public void anAutoLoginAfterThePaymentsOwnReportsToTheUserPlugin() {
        startPlugin();
        login(); // an earlier run: the player signed in
        // The second start clears static state as a new process would, while the stored user
        // remains, so the payment opens the pay page without a login dialog.
        IAPOnlineYj4399 iap = startPlugin();
        iap.payForProduct(TestHost.product("6", "1"));
        payDialog("6", iap);
        // The user plug-in's automatic login during the payment still reports code 2 to the user
        // listener and shows no second pay dialog.
        new UserYj4399(activity).login();
        TestHost.waitFor(() -> TestHost.actions.stream().anyMatch(action -> action.startsWith("2:")));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WebPayDialog).count());
    }

    @Test
    public void aRejectedLoginEndsThePayment() {
        IAPOnlineYj4399 iap = startPlugin();
        // With a token lifetime of 0 the sign-in gives a login the plug-in rejects, and the
        // payment ends with "1:Login failed" instead of a pay page.
        StandInServer.setTokenLifetime(0);
        iap.payForProduct(TestHost.product("6", "1"));
        signIn();
        waitForResults(2);
        assertEquals("1:Login failed", lastResult());
    }

    @Test
    public void badProductInfoOrNoNetworkFails() {
        IAPOnlineYj4399 iap = startPlugin();
        login();
        Hashtable<String, String> missing = TestHost.product("6", "1");
        // Dropping Role_Name fails the check with code 4.
        missing.remove("Role_Name");
        iap.payForProduct(missing);
        waitForResults(2);
        assertEquals("4:something is null", lastResult());
        // A non-numeric price and a fractional count both fail with a NumberFormatException in the
        // order request, so the count must be a whole number.
        iap.payForProduct(TestHost.product("six", "1"));
        waitForResults(3);
        assertTrue(lastResult(), lastResult().startsWith("1:getPayOrderId faild java.lang.NumberFormatException"));
        iap.payForProduct(TestHost.product("6", "1.5"));
        waitForResults(4);
        assertTrue(lastResult(), lastResult().startsWith("1:getPayOrderId faild java.lang.NumberFormatException"));
        // With no active network the payment fails with code 1 and the order id is left empty.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        iap.payForProduct(TestHost.product("6", "1"));
        waitForResults(5);
        assertEquals("1:Network not available!", lastResult());
        assertEquals("", iap.getOrderId());
    }

    @Test
    public void unionConfigFailureReports20001() {
        IAPOnlineYj4399 iap = startPlugin();
        login();
        // A key and secret pair the union server does not accept
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("YJ_APPSECRET", "another-secret");
        // The failure reaches the game as code 0 "pay complete", with code 20001 inside its JSON.
        iap.payForProduct(TestHost.product("6", "1"));
        waitForResults(2);
        assertEquals("0:pay complete:{code:20001,result:\"获取配置失败\t\"}", lastResult());
    }

    @Test
    public void chargeRejectsBadOrdersWithAToast() {
        startPlugin();
        OnYjPayResultListener listener = new OnYjPayResultListener() {
            @Override
            public void onCancel() {
                TestHost.payResults.add("cancel");
            }

            @Override
            public void onComplete(String json) {
                TestHost.payResults.add(json);
            }
        };
        Order order = new Order();
        // An empty Order is refused with a toast about the amount.
        YjPaymentApi.getInstance().charge(order, listener);
        assertEquals("充值金额必须大于0", ShadowToast.getTextOfLatestToast());
        order.setAmount(6);
        // A mark of a single space is refused as empty.
        order.setMark(" ");
        YjPaymentApi.getInstance().charge(order, listener);
        assertEquals("mark不能为空", ShadowToast.getTextOfLatestToast());
        // "order-1" holds a hyphen and is refused by the rule that allows only digits and letters.
        order.setMark("order-1");
        YjPaymentApi.getInstance().charge(order, listener);
        assertEquals("mark只能有数字与字母组成,且长度不超过35", ShadowToast.getTextOfLatestToast());
        TestHost.waitFor(() -> true);
        // None of the refusals calls the listener or shows a dialog: the only result is still the
        // init "5:".
        assertEquals("[5:]", TestHost.payResults.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
