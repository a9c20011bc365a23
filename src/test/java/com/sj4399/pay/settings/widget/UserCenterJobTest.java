/*
 * Opens UserCenterDialog the way a player does: login through UserYj4399, a tap on the float icon,
 * then the first menu item. The tests then drive the dialog directly, using the "settingsObj"
 * JsBridge for account actions and the captured WebViewClient for page start, error and resource
 * callbacks. Confirm dialogs are found by their visible text, and ShadowProcess tells whether the
 * process was killed. The tests cover logout with the end of the process, a changed password, the
 * reload after a phone is bound, redirects that change nothing, and the network error dialog for
 * failed, offline and timed-out loads.
 */
package com.sj4399.pay.settings.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elravik.framework.TestHost;
import com.elravik.framework.UserYj4399;
import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.settings.FloatWindowManager;
import com.sj4399.pay.wigdet.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The user centre's page through its bridge settingsObj, and the network error dialog of its pages. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobTest {
    /**
     * A redirect with result=success; after doChangePwd or doBoundPhone it finishes that action,
     * otherwise it is ignored.
     */
    private static final String SUCCESS = "http://www.portal.example/?result=success";

    private Activity activity;
    /**
     * These four fields are set together by openUserCenter from the dialog that shows after the
     * menu click.
     */
    private UserCenterDialog centre;
    private WebView page;
    private WebViewClient client;
    private JsBridge bridge;

    private static boolean iconUp() {
        return FloatWindowManager.floatView != null && FloatWindowManager.floatView.isShown();
    }

    /** Logs in through the user plug-in, taps the float icon, then the menu's user centre. */
    private void openUserCenter() {
        activity = TestHost.start();
        UserYj4399 plugin = new UserYj4399(activity);
        TestHost.waitFor(() -> TestHost.actions.contains("0:"));
        plugin.login();
        TestHost.signInOnLoginDialog("alice");
        TestHost.waitFor(UserCenterJobTest::iconUp);
        View icon = FloatWindowManager.floatView.getChildAt(0);
        // Down and up at the same raw point count as a tap, which opens the menu.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 200, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 200, 0));
        ViewGroup menu = ReflectionHelpers.getField(FloatWindowManager.floatView, "menu");
        ((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        centre = (UserCenterDialog) ShadowDialog.getLatestDialog();
        page = TestHost.find(centre.getWindow().getDecorView(), WebView.class);
        client = shadowOf(page).getWebViewClient();
        // Tests call the methods of this bridge directly, as the page's script would.
        bridge = (JsBridge) shadowOf(page).getJavascriptInterface("settingsObj");
    }

    /** The shown confirm dialog, once it shows that message. */
    private static Dialog confirmShowing(String message) {
        // Waits for a showing ConfirmDialog as the latest dialog, then requires the message inside
        // it.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(withText(dialog.getWindow().getDecorView(), message));
        return dialog;
    }

    /** The visible text view (or button) with that text, or null. */
    private static View withText(View view, String text) {
        // Only the view's own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        // The loop stops at the first match, searching depth first.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = withText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static void click(Dialog dialog, String button) {
        // Throws NullPointerException when no visible view has that text.
        withText(dialog.getWindow().getDecorView(), button).performClick();
        TestHost.waitFor(() -> true);
    }

    private static long shown(Class<? extends Dialog> type) {
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).count();
    }

    private static boolean killed() {
        // ShadowProcess records the kill of this pid instead of ending the test process.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void destroyUserConfirmedLogsOutAndEndsTheProcess() {
        openUserCenter();
        bridge.doDestoryUser();
        // Confirming logs the user out, closes the centre and kills the process.
        click(confirmShowing("您确定注销当前账号吗?"), "确定");
        assertNull(YjPaymentApi.getInstance().getUser());
        assertFalse(centre.isShowing());
        assertTrue(killed());
    }

    @Test
    public void destroyUserAsksOnceAtATimeAndCancelKeepsTheUser() {
        openUserCenter();
        bridge.doDestoryUser();
        // A second request while the first confirm is up opens no second dialog.
        bridge.doDestoryUser();
        Dialog first = confirmShowing("注销后会退出游戏");
        assertEquals(1, shown(ConfirmDialog.class));
        click(first, "取消");
        assertNotNull(YjPaymentApi.getInstance().getUser());
        assertTrue(centre.isShowing());
        bridge.doDestoryUser();
        // After a cancel, a new request opens a new dialog rather than the old one.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        click(confirmShowing("您确定注销当前账号吗?"), "取消");
        assertFalse(killed());
    }

    @Test
    public void changedPasswordRedirectLogsOutAndItsExitDialogEndsTheProcess() {
        openUserCenter();
        bridge.doChangePwd();
        // After doChangePwd the success redirect logs out at once and shows an exit dialog with no
        // cancel button; the process ends only when its confirm is clicked.
        client.onPageStarted(page, SUCCESS, null);
        Dialog exit = confirmShowing("密码修改成功，将退出游戏");
        assertNull(withText(exit.getWindow().getDecorView(), "取消"));
        assertNull(YjPaymentApi.getInstance().getUser());
        assertFalse(killed());
        click(exit, "确定");
        assertTrue(killed());
    }

    @Test
    public void boundPhoneRedirectReloadsTheUserCentreAndAlreadyBoundToasts() {
        openUserCenter();
        String home = shadowOf(page).getLastLoadedUrl();
        bridge.alreadyBound();
        // alreadyBound only shows a toast.
        TestHost.waitFor(() -> "您已绑定过手机".equals(ShadowToast.getTextOfLatestToast()));
        bridge.doBoundPhone();
        // From here on the WebView loads pages, so a reload starts and finishes the page
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // While a page loads, the close button stays hidden.
        assertFalse(centre.closeButton.getVisibility() == View.VISIBLE);
        // After doBoundPhone the success redirect reloads the home url and shows the close button;
        // the user stays logged in and no confirm dialog opens.
        client.onPageStarted(page, SUCCESS + "&phone=1", null);
        TestHost.waitFor(() -> centre.closeButton.getVisibility() == View.VISIBLE);
        assertEquals(home, shadowOf(page).getLastLoadedUrl());
        assertNotNull(YjPaymentApi.getInstance().getUser());
        assertEquals(0, shown(ConfirmDialog.class));
    }

    @Test
    public void redirectChangesNothingWithoutSuccessOrAfterNoAction() {
        openUserCenter();
        // A success redirect before any action and a failed one after doChangePwd both leave the
        // user, the dialogs and the centre as they were.
        client.onPageStarted(page, SUCCESS, null);
        bridge.doChangePwd();
        client.onPageStarted(page, "http://www.portal.example/?result=fail", null);
        TestHost.waitFor(() -> true);
        assertNotNull(YjPaymentApi.getInstance().getUser());
        assertEquals(0, shown(ConfirmDialog.class));
        assertTrue(centre.isShowing());
    }

    @Test
    public void failedPageShowsOneNetworkErrorWhoseButtonClosesIt() {
        openUserCenter();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", shadowOf(page).getLastLoadedUrl());
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", shadowOf(page).getLastLoadedUrl());
        // Two errors on the page show only one alert.
        assertEquals(1, shown(AlertDialog.class));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常,请检查网络!", shadowOf(error).getMessage().toString());
        // Its positive button closes both the alert and the user centre, and the icon comes back.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(UserCenterJobTest::iconUp);
        assertFalse(error.isShowing());
        assertFalse(centre.isShowing());
    }

    @Test
    public void resourceLoadShowsTheErrorOnlyOfflineAndAgainOnceClosed() {
        openUserCenter();
        client.onLoadResource(page, "http://usercenter.example/style.css");
        // While online, loading a resource shows no error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onLoadResource(page, "http://usercenter.example/style.css");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(UserCenterJobTest::iconUp);
        // Once the first alert is closed, the next offline load shows a new one.
        client.onLoadResource(page, "http://usercenter.example/style.css");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != error && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void securePageThatNeverFinishesTimesOutWithTheNetworkError() throws InterruptedException {
        openUserCenter();
        // Only https pages time out; the dialog waits 20 s for them to finish
        client.onPageStarted(page, "https://usercenter.example/userCenter/bindPhone", null);
        assertTrue(centre.loadingDialog.isShowing());
        // Sleeps 19 of the 20 s in real time, then the wait runs the looper until the time-out's
        // alert appears.
        Thread.sleep(19000);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("网络异常,请检查网络!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The time-out also dismisses the loading dialog.
        assertFalse(centre.loadingDialog.isShowing());
    }
}
