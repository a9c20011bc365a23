/*
 * Exercises the floating icon of FloatWindowManager through the plug-in path a game uses. Each
 * test logs in via UserYj4399 and waits until FloatWindowManager.floatView is shown. It then
 * drives the icon with synthetic touch events, menu clicks and running-task lists set on the
 * ActivityManager shadow. Position checks read the WindowManager.LayoutParams of the icon and of
 * its menu, and the private views "iconView" and "menu" are reached by reflection. endGame
 * destroys the user plug-in after every test.
 */
package com.sj4399.pay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.elravik.framework.IAPOnlineYj4399;
import com.elravik.framework.TestHost;
import com.elravik.framework.UserYj4399;
import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;
import com.sj4399.pay.settings.a.SettingsPrefs;
import com.sj4399.pay.settings.widget.ConfirmDialog;
import com.sj4399.pay.settings.widget.FloatIconView;
import com.sj4399.pay.settings.widget.ForumDialog;
import com.sj4399.pay.settings.widget.UserCenterDialog;
import com.sj4399.pay.wigdet.JsBridge;
import com.sj4399.pay.wigdet.LoginDialog;
import com.sj4399.pay.wigdet.WebPayDialog;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The float icon and its menu, as they come up after a login through the user plug-in. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowJobTest {
    private Activity activity;
    /**
     * Set by login; endGame calls destory on it, so every test must call login.
     */
    private UserYj4399 user;

    /** Starts the game and logs in through the plug-in; an unknown player signs in on the page. */
    private void login() {
        activity = TestHost.start();
        user = new UserYj4399(activity);
        // The user plug-in reports code 0 once its init is done, and login must wait for that
        // before logging in.
        TestHost.waitFor(() -> TestHost.actions.contains("0:"));
        user.login();
        // A user stored by an earlier login is logged in automatically, so the sign-in page only
        // shows when none is stored.
        if (YjPaymentApi.getInstance().getUser() == null) {
            signInOnThePage();
        }
        TestHost.waitFor(FloatWindowJobTest::iconUp);
    }

    /** Signs in on the login dialog, once it shows; the icon is away meanwhile. */
    private static void signInOnThePage() {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        // While the login dialog is up the icon must not be shown.
        assertFalse(iconUp());
        TestHost.signInOnLoginDialog("alice");
    }

    @After
    public void endGame() {
        user.destory();
        TestHost.waitFor(() -> true);
    }

    private static boolean iconUp() {
        // floatView is null once the icon is removed; it can also exist but be hidden while a
        // dialog is up.
        return FloatWindowManager.floatView != null && FloatWindowManager.floatView.isShown();
    }

    private static WindowManager.LayoutParams place(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static View part(String name) {
        // Reads a private field of the current icon view by name.
        return ReflectionHelpers.getField(FloatWindowManager.floatView, name);
    }

    /** Presses the icon 10 px inside its top left corner and lets go at that point of the screen. */
    private static void dragTo(int rawX, int rawY) {
        View icon = part("iconView");
        WindowManager.LayoutParams at = place(FloatWindowManager.floatView);
        // The press carries raw position (at.x + 10, at.y + 10), while offsetLocation moves its
        // view-local position to (10, 10), so the grip sits 10 px inside the icon's corner.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x + 10, at.y + 10, 0);
        down.offsetLocation(-at.x, -at.y);
        icon.dispatchTouchEvent(down);
        // Move and release carry the target as both local and raw position, and the icon ends 10
        // px up and left of it: dragTo(160, 280) leaves it at 150,270.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rawX, rawY, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rawX, rawY, 0));
    }

    private static void tap() {
        WindowManager.LayoutParams at = place(FloatWindowManager.floatView);
        // Press and release at the point the press used make a tap rather than a drag.
        dragTo(at.x + 10, at.y + 10);
    }

    /** Taps the icon, then the menu item (0 user centre, 1 forum, 2 hide icon); returns the dialog. */
    private static Dialog openFromMenu(int item) {
        tap();
        assertTrue(part("menu").isShown());
        ((ViewGroup) ((ViewGroup) part("menu")).getChildAt(0)).getChildAt(item).performClick();
        // Opening any item removes the icon, so the wait covers both the icon going and the dialog
        // showing.
        TestHost.waitFor(() -> !iconUp() && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the confirm dialog's button: 0 confirm, 1 cancel. */
    private static void answer(Dialog confirm, int button) {
        View first = TestHost.find(confirm.getWindow().getDecorView(), Button.class);
        ((ViewGroup) first.getParent()).getChildAt(button).performClick();
        TestHost.waitFor(() -> true);
    }

    private static WebView page(Dialog dialog) {
        return TestHost.find(dialog.getWindow().getDecorView(), WebView.class);
    }

    /** Opens the web pay page for a product, closes it unpaid and waits for the result. */
    private void payAndClose(Runnable whilePaying) {
        // Union state 1 makes the pay plug-in open the web pay page; the IAP plug-in is created
        // here, after the login, and its init result 5 is awaited first.
        StandInServer.setUnionState(1);
        IAPOnlineYj4399 iap = new IAPOnlineYj4399(activity);
        TestHost.waitFor(() -> TestHost.payResults.contains("5:"));
        iap.payForProduct(TestHost.product("6", "1"));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebPayDialog);
        whilePaying.run();
        ((JsBridge) shadowOf(page(ShadowDialog.getLatestDialog())).getJavascriptInterface("local_obj")).close();
        TestHost.waitFor(() -> TestHost.payResults.contains("2:pay cancel."));
    }

    /** The host reports the app that is on top: the other app, or the game when it returns. */
    private void putOnTop(boolean game) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top activity is set; a component of another package puts a different app on
        // top.
        task.topActivity = game ? activity.getComponentName() : new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** The app leaves the foreground, which removes the icon, and returns, which brings a new one. */
    private void leaveAndReturn() {
        FloatIconView old = FloatWindowManager.floatView;
        putOnTop(false);
        // With another app on top, floatView becomes null and the old view is no longer shown.
        TestHost.waitFor(() -> FloatWindowManager.floatView == null);
        assertFalse(old.isShown());
        putOnTop(true);
        // Returning brings a new view, so callers read its place from FloatWindowManager.floatView
        // again.
        TestHost.waitFor(FloatWindowJobTest::iconUp);
    }

    @Test
    public void iconAfterLoginHiddenWhileALoginOrPaymentDialogIsUp() {
        login();
        // The icon is hidden during the payment and comes back after the page closes.
        payAndClose(() -> assertFalse(iconUp()));
        TestHost.waitFor(FloatWindowJobTest::iconUp);
        // a stored token the server rejects: the login dialog opens again
        User stored = YjPaymentApi.getInstance().getUser();
        // Replacing the stored token makes the next login fall back to the sign-in page, where the
        // icon is hidden again.
        stored.setAccessToken("forged");
        LoginManager.getInstance().setCurrentUser(stored);
        user.login();
        signInOnThePage();
        TestHost.waitFor(FloatWindowJobTest::iconUp);
    }

    @Test
    public void iconLeavesWithTheAppAndComesBackWhereItWasDragged() {
        login();
        dragTo(160, 280);
        leaveAndReturn();
        // The new icon keeps the place the drag left, 160 − 10 and 280 − 10.
        assertEquals("150,270", place(FloatWindowManager.floatView).x + "," + place(FloatWindowManager.floatView).y);
    }

    @Test
    public void noRunningTaskCountsAsLeavingTheForeground() {
        login();
        // An empty task list is treated the same as another app on top.
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        TestHost.waitFor(() -> FloatWindowManager.floatView == null);
        putOnTop(true);
        TestHost.waitFor(FloatWindowJobTest::iconUp);
    }

    @Test
    public void menuOpensEachDialogAndClosingShowsTheIconAgain() {
        login();
        Dialog centre = openFromMenu(0);
        assertTrue(centre instanceof UserCenterDialog);
        String url = shadowOf(page(centre)).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // The url is compared without its query, and the query must carry the uid, the user's
        // access token and the app key.
        assertEquals("https://usercenter.example/userCenter/home", uri.buildUpon().clearQuery().toString());
        assertEquals("10001", uri.getQueryParameter("uid"));
        assertEquals(YjPaymentApi.getInstance().getUser().getAccessToken(), uri.getQueryParameter("access_token"));
        assertEquals(StandInServer.APP_KEY, uri.getQueryParameter("app_key"));
        // The page is reported finished before the close image is clicked.
        shadowOf(page(centre)).getWebViewClient().onPageFinished(page(centre), url);
        TestHost.find(centre.getWindow().getDecorView(), ImageView.class).performClick();
        TestHost.waitFor(FloatWindowJobTest::iconUp);
        assertFalse(centre.isShowing());

        Dialog forum = openFromMenu(1);
        assertTrue(forum instanceof ForumDialog);
        assertTrue(shadowOf(page(forum)).getLastLoadedUrl().startsWith("https://forum.example/forums?"));
        // Back on the forum closes it and brings the icon back.
        forum.onBackPressed();
        TestHost.waitFor(FloatWindowJobTest::iconUp);

        // Cancelling the hide dialog keeps the icon and leaves KEY_CLOSED false.
        answer(openFromMenu(2), 1);
        assertTrue(iconUp());
        assertFalse(SettingsPrefs.getBoolean(activity, SettingsPrefs.KEY_CLOSED));
        Dialog confirm = openFromMenu(2);
        assertTrue(confirm instanceof ConfirmDialog);
        // Confirming hides the icon and stores KEY_CLOSED as true.
        answer(confirm, 0);
        assertFalse(iconUp());
        assertTrue(SettingsPrefs.getBoolean(activity, SettingsPrefs.KEY_CLOSED));
    }

    @Test
    public void closedIconStaysAwayUntilTheNextLogin() {
        login();
        answer(openFromMenu(2), 0);
        // The hidden icon stays away with another app on top and with the game back on top.
        for (boolean game : new boolean[] {false, true}) {
            putOnTop(game);
            long end = System.nanoTime() + 700_000_000L; // over one check of the running tasks
            TestHost.waitFor(() -> System.nanoTime() > end);
        }
        assertFalse(iconUp());
        // A payment and its closed page do not bring the hidden icon back either.
        payAndClose(() -> { });
        TestHost.waitFor(() -> true);
        assertFalse(iconUp());
        login(); // the game restarts: the stored player logs in automatically
        assertFalse(SettingsPrefs.getBoolean(activity, SettingsPrefs.KEY_CLOSED));
    }

    @Test
    public void iconDraggedOffScreenComesBackInside() {
        login();
        // This drag would leave the icon at -8,-5, so on return it has to be moved back inside.
        dragTo(2, 5);
        leaveAndReturn();
        // left edge, below the status bar
        assertEquals("0,40", place(FloatWindowManager.floatView).x + "," + place(FloatWindowManager.floatView).y);
    }

    @Test
    public void iconAtTheRightEdgeOpensTheMenuOnItsLeftAndASecondTapFoldsIt() {
        login();
        // Dragged to raw x 319, the icon sits at 309, at the right edge.
        dragTo(319, 200);
        tap();
        View menu = part("menu");
        assertTrue(menu.isShown());
        // The menu opens on the icon's left, its right edge meeting the icon's x.
        assertEquals(place(FloatWindowManager.floatView).x, place(menu).x + menu.getMeasuredWidth());
        tap();
        // A second tap folds the menu but keeps the icon.
        assertFalse(menu.isShown());
        assertTrue(iconUp());
    }
}
