/*
 * Drives the recharge centre end to end under Robolectric. Each test starts a host activity
 * through TestHost and signs a user in. It then calls RechargeCenter.pay or the pay plug-in's
 * payForProduct, walks the activities that start, and checks their texts, intents, toasts and the
 * results sent to the listener or to TestHost.payResults. The helpers share the fields game, uid
 * and token, so signIn or payThroughPlugin must run before center and pay. Answers arrive
 * asynchronously, so tests poll with TestHost.waitFor instead of asserting at once. Views are
 * looked up by resource name at run time, so a renamed id fails only when the test runs.
 */
package cn.m4399.recharge.mvcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.activities.PayFixedSumActivity;
import cn.m4399.recharge.activities.PayUnfixedSumActivity;
import cn.m4399.recharge.activities.RechargeCenterActivity;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayIcon;

import com.elravik.framework.IAPOnlineYj4399;
import com.elravik.framework.TestHost;
import com.sj4399.pay.wigdet.BaseWebDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The recharge centre and coin payment: from the pay plug-in (union state 2), and from
 * RechargeCenter joined as RechargePayProcessor joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeCenterJobTest {
    /**
     * The listener set in center appends "code:desc" here for every RechargeCenter built in a
     * test. Tests wait until it is non-empty and compare its toString, so each entry counts.
     */
    private final List<String> finished = new ArrayList<String>();
    /**
     * Host activity from the latest TestHost.start, which signIn and payThroughPlugin reassign.
     * next(game) and started(game) read the activities it launches.
     */
    private Activity game;
    /**
     * Digits taken from the sign-in url's uid parameter; used both for pay and for setting the
     * balance StandInServer reports.
     */
    private String uid;
    /**
     * access_token from the sign-in url, passed as pay's first argument. One test overwrites it so
     * that the server refuses balance queries.
     */
    private String token;

    @Test
    public void centreAndCoinPaymentFromThePayPlugin() throws Exception {
        // After this call payResults already holds the init entry "5:", so the later wait for size
        // 2 means exactly one pay result has arrived.
        payThroughPlugin();
        Activity centre = TestHost.next(game);
        // The four texts are joined with "|" so that one assertion shows every field on failure.
        assertEquals("10|元|商品：100元宝|alice", text(centre, "sum") + "|" + text(centre, "unit") + "|"
                + text(centre, "subject") + "|" + text(centre, "game_info"));
        GridView grid = (GridView) view(centre, "payment_gridview");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((PayIcon) grid.getAdapter().getItem(i)).name);
        }
        // In this list position 0 is the coin channel, which the click(..., 0) calls in this class
        // select.
        assertEquals("[游币, 支付宝, 网银, 骏卡, 移动充值卡, 财付通, 一卡通]", names.toString());
        // The item view is built outside the grid, and its icon is checked for a BitmapDrawable,
        // because the image loads asynchronously.
        View item = grid.getAdapter().getView(0, null, grid);
        ImageView icon = (ImageView) item.findViewById(id(centre, "item_image"));
        TestHost.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);

        grid.performItemClick(item, 0, 0);
        // The intent's order carries channel "0" while the static RechargeManager order still has
        // no channel, so the choice rides only on the order handed to the page.
        Intent intent = started(centre);
        assertEquals("0", ((Order) intent.getParcelableExtra("order")).getChannelId());
        assertNull(RechargeManager.getOrder().getChannelId());
        // Robolectric does not launch started activities itself, so open builds the page from the
        // intent's class name.
        Activity page = open(intent);
        // The balance can be formatted as 100 or 100.0, so the pattern accepts both.
        TestHost.waitFor(() -> text(page, "balance_num").matches("游币余额：100(\\.0)?"));
        view(page, "goto_pay").performClick();
        Activity result = TestHost.next(page);
        assertEquals("支付成功|订单号：" + StandInServer.lastOrderId(),
                text(result, "pay_result") + "|" + text(result, "pay_eorder"));
        // Entry 0 is the init "5:" and entry 1 is the plug-in's pay result with code 0.
        TestHost.waitFor(() -> TestHost.payResults.size() == 2);
        assertEquals("0:pay complete:{code:10000,result:\"支付成功\"}", TestHost.payResults.get(1));
    }

    @Test
    public void configIsCachedAndThenUsedWithoutWaiting() throws Exception {
        // The first pay runs online and stores the config; waiting for the centre means the fetch
        // has finished.
        pay(signedInCenter(true), 10);
        TestHost.next(game);
        // a new start of the game: fresh static state, the cached config, no network
        game = TestHost.start();
        // Offline and without a cache the centre fails with 3003, as the next test shows, so the
        // seven channels here can only come from the cached config.
        network(null);
        pay(center(true), 10);
        // The started activity is read without waiting, so with a cached config pay has to start
        // the centre at once.
        Activity centre = open(shadowOf(game).getNextStartedActivity());
        assertEquals(7, ((GridView) view(centre, "payment_gridview")).getAdapter().getCount());
    }

    @Test
    public void noConfigAtAllOrAnAmountAboveMaxMoneyStopsThePayment() throws Exception {
        signIn();
        // The online NetworkInfo is kept so that it can be restored before the second payment.
        NetworkInfo online = network(null);
        RechargeCenter center = center(true);
        pay(center, 10);
        TestHost.waitFor(() -> !finished.isEmpty());
        assertEquals("[3003:获取充值配置失败]", finished.toString());

        network(online);
        // 5001 is one yuan above the 5000 limit named in the toast. The payment is refused before
        // any activity starts.
        pay(center, 5001);
        TestHost.waitFor(() -> "单笔充值金额不能超过5000元".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void withoutAListenerNoConfigOrAnUnknownMaxMoneyStopsThePaymentQuietly() throws Exception {
        signIn();
        network(null);
        // This centre has no listener, so its failures must leave finished untouched; only
        // center's results end up in the list.
        RechargeCenter quiet = new RechargeCenter(game);
        quiet.setGameInfo("示例游戏", StandInServer.GAME_UNION);
        pay(quiet, 10);
        // a centre with a listener, whose answer comes after the first one's
        RechargeCenter center = center(true);
        pay(center, 10);
        TestHost.waitFor(() -> !finished.isEmpty());

        // a cached pay config that lists no sums leaves the max amount unknown
        HistoryStore.saveRecConfig(game, "{}");
        pay(quiet, 10);
        pay(center, 10);
        // Both entries come from center, one for the missing config and one for the config with no
        // sums; quiet adds nothing.
        assertEquals("[3003:获取充值配置失败, 3003:获取充值配置失败]", finished.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void channelInItsShutdownWindowShowsTheShutdownText() throws Exception {
        signIn();
        // The window runs from 2000 to 2099, which covers the current time, so channel "0" counts
        // as shut down.
        StandInServer.setShutdownWindow("0", "2000-01-01 00:00:00", "2099-12-31 23:59:59");
        pay(center(true), 10);
        Activity centre = TestHost.next(game);
        click(centre, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("该充值方式正在维护|游币维护中，请选择其他方式", text(dialog, "int_title") + "|" + text(dialog, "instruction"));
        // The maintenance dialog replaces the page: no activity starts from the centre.
        assertNull(shadowOf(centre).getNextStartedActivity());
    }

    @Test
    public void coinAboveTheBalanceIsRefusedAndAFailedExchangeShowsTheServersMessage() throws Exception {
        RechargeCenter center = signedInCenter(true);
        pay(center, 10);
        Activity centre = TestHost.next(game);
        click(centre, 0);
        Activity page = TestHost.next(centre);
        TestHost.waitFor(() -> text(page, "balance_num").startsWith("游币余额：100"));
        // 200 is above the balance of 100, so the page refuses it with a toast and no order
        // reaches the server.
        type(page, "200");
        view(page, "goto_pay").performClick();
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());
        assertNull(StandInServer.lastOrderId());

        ((EditText) view(page, "input_sum")).setText("");
        type(page, "50");
        // The page has already shown a balance of 100, so it accepts 50. The server now holds only
        // 5, so the exchange fails with 7002.
        StandInServer.setBalance(uid, 5);
        view(page, "goto_pay").performClick();
        Activity result = TestHost.next(page);
        assertEquals("支付失败，游币余额不足", text(result, "pay_result"));
        TestHost.waitFor(() -> !finished.isEmpty());
        assertEquals("[7002:游币余额不足]", finished.toString());
    }

    @Test
    public void coinPageWithoutABalanceAnswerRefusesToPay() throws Exception {
        RechargeCenter center = signedInCenter(true);
        // the server refuses the centre's balance query, and the page's own goes out offline
        token = "refused";
        pay(center, 10);
        Activity centre = TestHost.next(game);
        // The network goes off only after the centre is open, so the centre's query is refused and
        // the page's own query goes out offline.
        NetworkInfo online = network(null);
        click(centre, 0);
        Activity page = TestHost.next(centre);
        TestHost.waitFor(() -> "网络异常，订单提交失败".equals(ShadowToast.getTextOfLatestToast()));
        view(page, "goto_pay").performClick();
        // With no balance answer the page treats the balance as too low and refuses to pay.
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());

        // online the page's own query is refused too, and it went over https
        network(online);
        click(centre, 0);
        TestHost.next(centre);
        TestHost.waitFor(() -> "您的游币余额为0".equals(ShadowToast.getTextOfLatestToast()));
        // servedPlain being false shows the amount query was not served over plain http.
        assertFalse(StandInServer.servedPlain("m.pay-center.example/pay/sdk_pay_notify.php?ac=amount"));
    }

    @Test
    public void fixedSumPageWithoutExcessAndFreeSumPageWithIt() throws Exception {
        // With excess off, the coin channel opens the fixed-sum page.
        RechargeCenter center = signedInCenter(false);
        pay(center, 10);
        Activity centre = TestHost.next(game);
        click(centre, 0);
        assertEquals(PayFixedSumActivity.class.getName(), started(centre).getComponent().getClassName());

        // The same centre with excess switched on opens the free-sum page for the same channel on
        // the next pay.
        center.setSupportExcess(true);
        pay(center, 10);
        Activity freeCentre = TestHost.next(game);
        click(freeCentre, 0);
        Activity page = TestHost.next(freeCentre);
        assertTrue(page instanceof PayUnfixedSumActivity);
        GridView sums = (GridView) view(page, "rmd_gridview");
        // Recommended sum 3 is 20. The subject is the sum times the 10 units per yuan set by
        // setGameCurrency, which gives 200.
        sums.getAdapter().getView(3, null, sums).findViewById(id(page, "rmd_item")).performClick();
        assertEquals("20|商品：200元宝", text(page, "sum") + "|" + text(page, "subject"));
        type(page, "0");
        assertEquals("请输入正确的金额|10", ShadowToast.getTextOfLatestToast() + "|" + text(page, "sum"));
        // Digits arrive one at a time: 600 is accepted, and the fourth digit makes 6000, which is
        // above 5000 and is refused. The field and the sum stay at 600, and the subject shows 600
        // × 10 = 6000.
        type(page, "6000");
        assertEquals("充值金额须在1-5000元之间|600|600|商品：6000元宝", ShadowToast.getTextOfLatestToast() + "|"
                + text(page, "input_sum") + "|" + text(page, "sum") + "|" + text(page, "subject"));
    }

    @Test
    public void cancelButtonOrBackReportsCancelToThePayPlugin() throws Exception {
        // The cancel button on the page reports the first cancel.
        IAPOnlineYj4399 plugin = payThroughPlugin();
        Activity first = TestHost.next(game);
        click(first, 0);
        view(TestHost.next(first), "sdk_cancel").performClick();
        TestHost.waitFor(() -> TestHost.payResults.size() == 2);

        plugin.payForProduct(TestHost.product("10", "1"));
        Activity centre = TestHost.next(game);
        click(centre, 0);
        // The back key on a second page reports the same cancel.
        TestHost.next(centre).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> TestHost.payResults.size() == 3);
        // One "5:" from init, then one "2:pay cancel." for each way of leaving.
        assertEquals("[5:, 2:pay cancel., 2:pay cancel.]", TestHost.payResults.toString());
    }

    @Test
    public void nextPaymentOpensTheChannelUsedLastAndOtherLeadsToTheCentre() throws Exception {
        RechargeCenter center = signedInCenter(false);
        pay(center, 10);
        Activity centre = TestHost.next(game);
        click(centre, 0);
        Activity page = TestHost.next(centre);
        TestHost.waitFor(() -> text(page, "balance_num").startsWith("游币余额：100"));
        view(page, "goto_pay").performClick();
        TestHost.next(page);
        TestHost.waitFor(() -> !finished.isEmpty());

        // The second pay skips the centre and opens the fixed-sum page for dId 0, the channel paid
        // with last.
        pay(center, 10);
        Intent intent = started(game);
        assertEquals(PayFixedSumActivity.class.getName() + " 0", intent.getComponent().getClassName() + " "
                + intent.getIntExtra("dId", -1));
        Activity again = open(intent);
        // 100 minus the 10 just paid gives 90.
        TestHost.waitFor(() -> text(again, "balance_num").startsWith("游币余额：90"));
        view(again, "other_type").performClick();
        // other_type leads from that page back to the full centre.
        assertEquals(RechargeCenterActivity.class.getName(), started(again).getComponent().getClassName());
    }

    /** Pays 10 through the pay plug-in, signing in as alice (balance 100) on the way. */
    private IAPOnlineYj4399 payThroughPlugin() throws Exception {
        // A fresh start; the plug-in reports "5:" once it is ready, and the pay request waits for
        // that.
        game = TestHost.start();
        IAPOnlineYj4399 plugin = new IAPOnlineYj4399(game);
        TestHost.waitFor(() -> TestHost.payResults.contains("5:"));
        plugin.payForProduct(TestHost.product("10", "1"));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // webView is a private field of BaseWebDialog, so it is read by reflection from the dialog
        // that payForProduct opened.
        Field field = BaseWebDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(ShadowDialog.getLatestDialog());
        String url = TestHost.signIn("alice");
        // The regex keeps only the uid digits. If the url had no uid, replaceAll would return the
        // whole url unchanged.
        StandInServer.setBalance(url.replaceAll(".*uid=(\\d+).*", "$1"), 100);
        // Calling onPageStarted with the sign-in url hands the redirect to the dialog's client as
        // if the page had navigated there.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        return plugin;
    }

    /** A RechargeCenter for bob (balance 100), set up as RechargePayProcessor sets it up. */
    private RechargeCenter signedInCenter(boolean excess) {
        signIn();
        return center(excess);
    }

    private void signIn() {
        game = TestHost.start();
        String url = TestHost.signIn("bob");
        // replaceAll swaps the whole matched url for the captured group; a url without the
        // parameter comes back unchanged.
        uid = url.replaceAll(".*uid=(\\d+).*", "$1");
        token = url.replaceAll(".*access_token=(\\w+).*", "$1");
        StandInServer.setBalance(uid, 100);
    }

    private RechargeCenter center(boolean excess) {
        RechargeCenter center = new RechargeCenter(game);
        center.setGameInfo("示例游戏", StandInServer.GAME_UNION);
        center.setGameCurrency("元宝", 10);
        center.setSupportExcess(excess);
        // The listener records only code and description; the success flag is dropped.
        center.setOnPayFinishedListener((success, code, desc) -> finished.add(code + ":" + desc));
        return center;
    }

    private void pay(RechargeCenter center, long amount) {
        // Only the centre and the amount vary; token, user name, uid and the other arguments are
        // fixed for every call in this class.
        center.pay(token, "bob", uid, "0", "EL1", amount, "");
    }

    /** Sets the host's network (null: offline) and returns the one before. */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        // A null NetworkInfo makes the host look offline to any code that reads the active
        // network.
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    private static void click(Activity centre, int position) {
        GridView grid = (GridView) view(centre, "payment_gridview");
        // The row view is built fresh and its position doubles as the item id, the same value
        // click passes for both.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Types the digits one by one, as a keyboard does. */
    private static void type(Activity page, String digits) {
        for (char digit : digits.toCharArray()) {
            ((EditText) view(page, "input_sum")).append(String.valueOf(digit));
        }
    }

    private static Intent started(Activity from) {
        Intent[] intent = new Intent[1];
        // A one-element array lets the lambda store the intent it polls for.
        // getNextStartedActivity consumes the intent, so a later call sees the next one.
        TestHost.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the page's own queries begin as it would on a
        // device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int id(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and the lookup then finds no view.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(id(activity, name));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static String text(Dialog dialog, String name) {
        // The dialog's own context resolves the id, since a Dialog has no getResources.
        return ((TextView) dialog.findViewById(id(dialog.getContext(), name))).getText().toString();
    }
}
