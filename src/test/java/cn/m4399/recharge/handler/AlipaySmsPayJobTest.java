/*
 * Robolectric tests that drive the recharge centre from a signed-in user through the Alipay
 * client, the Alipay web page, telecom SMS and the Huafubao channel to the result page and the
 * centre's pay-finished listener. centre() sets the SIM operator, grants SEND_SMS, signs in and
 * calls RechargeCenter.pay, and pay() then clicks a channel by its label and taps its pay button.
 * The listener appends "code:desc" to finished, and resultOf waits for that entry, so a test can
 * compare the whole list as one string. StandInServer supplies the order ids, marks orders paid
 * and records which requests it served.
 */
package cn.m4399.recharge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.activities.BaseActivity;
import cn.m4399.recharge.activities.DXTimerActivity;
import cn.m4399.recharge.activities.PayResultActivity;
import cn.m4399.recharge.activities.PayWebActivity;
import cn.m4399.recharge.mvcenter.RechargeCenter;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.widgets.AlipayInstallDialog;

import com.alipay.android.app.sdk.AliPay;
import com.elravik.framework.TestHost;
import com.elravik.framework.UserYj4399;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.LoginDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The recharge centre's Alipay, SMS and Huafubao channels, from the centre screen to the result. */
@RunWith(RobolectricTestRunner.class)
public class AlipaySmsPayJobTest {
    /**
     * Each pay-finished callback adds one "code:desc" entry, so a test's outcome reads as one
     * string, e.g. "[9000:支付成功]"; JUnit makes a new instance per test, so the list starts empty
     * each time.
     */
    private final List<String> finished = new ArrayList<String>();
    /**
     * Set by centre(); installAlipay reads its package manager, so centre must run first in a
     * test.
     */
    private Activity game;

    /** The phone's SIM, a signed-in user, and the centre screen. */
    private Activity centre(String simOperator, String amount) {
        game = TestHost.start();
        // The operator code picks the SMS route the tests expect: "46003" gives the telecom SMS
        // path, "46000" the Huafubao one, and "" no SIM, which leaves the SMS channel out of the
        // grid.
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        // Granted before the centre opens, so the SMS path is not held up by a missing permission.
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);

        new UserYj4399(game).login();
        TestHost.signInOnLoginDialog("alice");
        // Sign-in finishes off the test thread, and getUser is read on the next line, so the wait
        // must come first.
        TestHost.waitFor(() -> LoginManager.getInstance().getUser() != null);
        User user = LoginManager.getInstance().getUser();

        // as RechargePayProcessor.payWithRechargeCenter joins the centre (the stand-in's union)
        RechargeCenter center = new RechargeCenter(game);
        center.setGameInfo("示例游戏", StandInServer.GAME_UNION);
        center.setGameCurrency("元宝", 10);
        center.setSupportExcess(true);
        center.setOnPayFinishedListener((success, code, desc) -> finished.add(code + ":" + desc));
        center.pay(user.getAccessToken(), user.getUserName(), user.getUid(), "0", "mark1",
                Long.parseLong(amount), "");
        // The centre screen is the activity the game starts on pay, taken from the game's started
        // intents.
        return TestHost.next(game);
    }

    /** Clicks the centre's channel of that name and pays on the page it opens. */
    private static Activity pay(Activity centre, String name) {
        GridView grid = (GridView) centre.findViewById(BaseActivity.getViewId("payment_gridview"));
        int i = 0;
        // The name must be among the offered channels; the loop has no other stop. Each cell is
        // built fresh from the adapter only to read its label.
        while (!text(grid.getAdapter().getView(i, null, grid), "item_text").equals(name)) {
            i++;
        }
        // The position is passed as both position and id; no clicked view is needed for the
        // centre's item listener.
        grid.performItemClick(null, i, i);
        Activity page = TestHost.next(centre);
        // Returns the channel page rather than what it opens, because that differs by channel:
        // result page, web page, timer page or a dialog.
        page.findViewById(BaseActivity.getViewId("goto_pay")).performClick();
        return page;
    }

    private static String text(Object screen, String id) {
        int viewId = BaseActivity.getViewId(id);
        // Accepts an activity or a single grid cell, as pay() reads labels from adapter views that
        // are not attached to any window.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(viewId) : ((View) screen).findViewById(viewId);
        return ((TextView) view).getText().toString();
    }

    /**
     * A package of this name in the shadow package manager makes the Alipay client count as
     * installed; tests that skip this get the AlipayInstallDialog instead.
     */
    private void installAlipay() {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        shadowOf(game.getPackageManager()).installPackage(alipay);
    }

    /** The result page of a payment, once the centre's listener has the result too. */
    private Activity resultOf(Activity page) {
        Activity result = TestHost.next(page);
        // The result page can start before the listener has been called, so the wait keeps
        // assertions on finished from racing it.
        TestHost.waitFor(() -> !finished.isEmpty());
        return result;
    }

    /** An SMS payment of a telecom SIM: the order's SMS is sent, and the phone reports sentCode. */
    private Activity smsSent(String amount, String text, int sentCode) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Cleared so the wait below cannot match the previous test's message.
        sms.clearLastSentTextMessageParams(); // the SMS manager outlives a test
        Activity page = pay(centre("46003", amount), "短信充值");
        // The order is created and its SMS sent off the test thread, so the params appear only
        // later.
        TestHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("106790000", sms.getLastSentTextMessageParams().getDestinationAddress());
        // The message is the channel's prefix for the sum followed by the order id, e.g. "CZ10#"
        // plus the id for a 10 payment.
        assertEquals(text + StandInServer.lastOrderId(), sms.getLastSentTextMessageParams().getText());
        assertFalse(StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=api"));
        // Firing the sent PendingIntent with sentCode delivers the phone's send report: RESULT_OK
        // leads on to the timer page, an error code straight to the result page.
        sms.getLastSentTextMessageParams().getSentIntent().send(sentCode);
        return page;
    }

    @Test
    public void alipayClientPaysAndTheResultReachesTheCentre() {
        Activity centre = centre("", "10");
        installAlipay();
        // The client's next answer is status 9000, which the result page shows as 支付成功 and the
        // listener gets as code 9000.
        AliPay.setNextStatus(9000);
        Activity result = resultOf(pay(centre, "支付宝"));
        assertEquals("支付成功", text(result, "pay_result"));
        assertEquals("订单号：" + StandInServer.lastOrderId(), text(result, "pay_eorder"));
        assertEquals("[9000:支付成功]", finished.toString());
        assertFalse(StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=api"));
    }

    @Test
    public void withoutTheClientTheInstallHintsCancelPaysOnAlipayWeb() {
        // Without installAlipay the client channel shows the install hint; cancelling it falls
        // back to the web channel.
        Activity page = pay(centre("", "10"), "支付宝");
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlipayInstallDialog);
        ShadowDialog.getLatestDialog().findViewById(BaseActivity.getViewId("ist_cancel")).performClick();
        Activity web = TestHost.next(page);
        // Channel 71 is the Alipay web channel, the same one the next test shuts down through
        // RechargeManager.getChannel(71).
        assertEquals("71", web.getIntent().getStringExtra("pay_type"));
        assertEquals("http://pay.example/pay/sdk_pay_page.php?order=" + StandInServer.lastOrderId(),
                shadowOf(TestHost.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // once the page has the focus, its Alipay icon offers the client again
        web.onWindowFocusChanged(true);
        PopupWindow icon = shadowOf(web.getApplication()).getLatestPopupWindow();
        icon.getContentView().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlipayInstallDialog);
        ShadowDialog.getLatestDialog().findViewById(BaseActivity.getViewId("ist_cancel")).performClick();
        // Cancelling only closes the dialog; the web page stays as it is.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the focus back from the dialog shows no second icon
        web.onWindowFocusChanged(true);
        // The same PopupWindow object proves no second icon was created.
        assertSame(icon, shadowOf(web.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void cancellingTheHintPaysNowhereWhileAlipayWebIsShutDown() {
        Activity centre = centre("", "10");
        PayType web = RechargeManager.getChannel(71);
        // A window from 2000 to 2999 surrounds the current time, so channel 71 counts as shut down
        // and the hint's cancel has no web page to fall back to.
        web.startTime = "2000-01-01 00:00:00";
        web.endTime = "2999-01-01 00:00:00";
        pay(centre, "支付宝");
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlipayInstallDialog);
        ShadowDialog.getLatestDialog().findViewById(BaseActivity.getViewId("ist_cancel")).performClick();
        // a pay request would show its loading dialog at once
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlipayInstallDialog);
    }

    @Test
    public void smsIsSentAndTheTimerPageWaitsUntilPaid() throws Exception {
        Activity timer = TestHost.next(smsSent("10", "CZ10#", Activity.RESULT_OK));
        // The countdown has just started from under two minutes; idling 121 seconds, as later
        // tests do, runs it out.
        assertEquals("正在确认短信支付结果，还剩119秒", text(timer, "left_time_text"));
        StandInServer.markPaid(StandInServer.lastOrderId());
        // One second on the main looper runs one tick, whose poll now finds the order paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("支付成功", text(resultOf(timer), "pay_result"));
        assertEquals("[9000:支付成功]", finished.toString());
    }

    @Test
    public void huafubaoAnswersUnpaidThroughItsListener() {
        pay(centre("46000", "10"), "短信充值");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The Huafubao handler answers the unpaid order through an alert titled 提示.
        assertEquals("未支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // codes 1, 2 and 4 are not shown
        ShadowAlertDialog.reset();
        // Channel 82's handler is an UmpayPayment; onError returning false with no alert shown is
        // what the codes not shown look like.
        assertFalse(((UmpayPayment) RechargeManager.getChannel(82).handler).onError(1, "取消"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelledClientAnswerShowsNothingAndAnUnpaidOneTheFailure() {
        Activity centre = centre("", "10");
        // without a SIM no SMS channel is offered
        GridView grid = (GridView) centre.findViewById(BaseActivity.getViewId("payment_gridview"));
        // Checks every cell, not just the first, so the SMS channel is absent wherever it would
        // sit.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertNotEquals("短信充值", text(grid.getAdapter().getView(i, null, grid), "item_text"));
        }
        installAlipay();
        // Status 6001 makes the client answer cancelled, which starts no result page and no
        // listener call.
        AliPay.setNextStatus(6001);
        Activity page = pay(centre, "支付宝");
        // The wait ends once an order was created and the loading dialog is hidden again.
        TestHost.waitFor(() -> StandInServer.lastOrderId() != null && !ShadowDialog.getLatestDialog().isShowing());
        // the user cancelled in the client: no result page; paying again answers unpaid
        page.findViewById(BaseActivity.getViewId("goto_pay")).performClick();
        Activity result = resultOf(page);
        // The second tap asks the server, which answers unpaid: the page shows the failure text
        // twice joined, and the listener gets 4006.
        assertEquals("支付失败，支付失败", text(result, "pay_result"));
        assertEquals("订单号：" + StandInServer.lastOrderId(), text(result, "pay_eorder"));
        assertEquals("[4006:支付失败]", finished.toString());
    }

    @Test
    public void clientInItsShutdownWindowPaysOnAlipayWebWithoutAHint() {
        Activity centre = centre("", "10");
        installAlipay();
        PayType client = RechargeManager.getChannel(77);
        // Channel 77 is the Alipay client; putting it in a shutdown window sends the payment
        // straight to web channel 71 with no install hint, although the client is installed.
        client.startTime = "2000-01-01 00:00:00";
        client.endTime = "2999-01-01 00:00:00";
        Activity web = TestHost.next(pay(centre, "支付宝"));
        assertEquals(PayWebActivity.class, web.getClass());
        assertEquals("71", web.getIntent().getStringExtra("pay_type"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlipayInstallDialog);
    }

    @Test
    public void smsPaidWhileSeveralPollsAreUnderWayOpensOneResultPage() throws Exception {
        Activity timer = TestHost.next(smsSent("10", "CZ10#", Activity.RESULT_OK));
        StandInServer.markPaid(StandInServer.lastOrderId());
        // three ticks start three polls, and all three answer paid
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The executor is a private field, reached by reflection; shutting it down and waiting
        // lets all three polls finish, and the idle afterwards runs the main-thread work they
        // posted.
        ExecutorService polls = ReflectionHelpers.getField(timer, "timerExecutor");
        polls.shutdown();
        polls.awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes each intent, so a second call that returns null proves
        // exactly one result page was started.
        assertEquals(PayResultActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(timer).getNextStartedActivity());
    }

    @Test
    public void leavingTheTimerPageEndsItsCountdown() throws Exception {
        Activity page = smsSent("10", "CZ10#", Activity.RESULT_OK);
        TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The timer intent is built into its own controller so the test can drive back, pause,
        // stop and destroy on it.
        ActivityController<DXTimerActivity> timer = Robolectric.buildActivity(DXTimerActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        timer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        timer.pause().stop().destroy();
        // 121 seconds pass the whole countdown; a timer still running would start a result page
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertNull(shadowOf(timer.get()).getNextStartedActivity());
    }

    @Test
    public void smsPaidBeforeTheFirstPollSkipsTheTimerPage() throws Exception {
        Activity page = smsSent("10", "CZ10#", Activity.RESULT_OK);
        // The order is paid before the first tick, so resultOf finds the result page started from
        // the SMS page itself.
        StandInServer.markPaid(StandInServer.lastOrderId());
        assertEquals("支付成功", text(resultOf(page), "pay_result"));
    }

    @Test
    public void unsentSmsEndsWithItsErrorWithoutTheTimerPage() throws Exception {
        Activity result = resultOf(smsSent("10", "CZ10#", SmsManager.RESULT_ERROR_RADIO_OFF));
        assertEquals(PayResultActivity.class, result.getClass());
        // A radio-off report ends at once with code 7004 and the sms_error_radio_off text.
        assertEquals("[7004:" + ResourceHelper.getString("sms_error_radio_off") + "]", finished.toString());
    }

    @Test
    public void freeSmsSumIsRaisedToTheNextListedSumAndTimesOutAsSubmitted() throws Exception {
        // The free sum 15 is not a listed SMS sum, so the message is the one for 20, "CZ20#".
        Activity timer = TestHost.next(smsSent("15", "CZ20#", Activity.RESULT_OK));
        // The order is never paid, so when the countdown runs out the result is "submitted", code
        // 9002, with an unknown-result message and the delay tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        Activity result = resultOf(timer);
        assertEquals("订单已提交", text(result, "pay_result"));
        assertEquals("支付结果未知，请稍后查询",
                ((Result) result.getIntent().getParcelableExtra("result")).getDisplayMessage(result));
        assertEquals("[9002:订单已提交]", finished.toString());
        assertEquals("温馨提示：短信充值到账可能有延迟，到账时间, 1-5分钟", text(result, "warm_tip"));
        // the polls of every tick, still under way, end here
        ExecutorService polls = ReflectionHelpers.getField(timer, "timerExecutor");
        polls.shutdown();
        polls.awaitTermination(10, TimeUnit.SECONDS);
        TestHost.waitFor(() -> true);
    }

    @Test
    public void huafubaosPaidResultWaitsOnTheTimerPageForItsOrder() {
        Activity page = pay(centre("46000", "10"), "短信充值");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Delivers the Huafubao page's answer as an activity result whose succ extra says whether
        // it was paid.
        shadowOf(page).callOnActivityResult(5554, Activity.RESULT_OK, new Intent().putExtra("succ", true));
        Intent timer = shadowOf(page).getNextStartedActivity();
        assertEquals(DXTimerActivity.class.getName(), timer.getComponent().getClassName());
        // The timer page gets the order id in porder_num, so it polls the order this payment
        // created.
        assertEquals(StandInServer.lastOrderId(), timer.getStringExtra("porder_num"));
    }

    @Test
    public void huafubaosUnpaidResultShowsTheFailureWithTheSmsTip() {
        Activity page = pay(centre("46000", "10"), "短信充值");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(page).callOnActivityResult(5554, Activity.RESULT_OK, new Intent().putExtra("succ", false));
        Activity result = resultOf(page);
        assertEquals("支付失败", text(result, "pay_result"));
        // An unpaid Huafubao answer carries the SMS tip rather than the delay tip shown after a
        // timeout.
        assertEquals("温馨提示：请确认话费充足并允许发送短信后重试", text(result, "warm_tip"));
    }
}
