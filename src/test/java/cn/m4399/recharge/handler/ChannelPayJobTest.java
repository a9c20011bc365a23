/*
 * Robolectric tests of the card, Tenpay and bank channels, the pay web page, the captcha dialog
 * and failing pay requests. pay() signs in, sets up a RechargeCenter and returns the centre
 * screen; choose() clicks the icon of a channel group and returns the page it opens. Page helpers
 * fill in cards, scroll grids and pick cells, and redirect() feeds a URL to the web page's
 * WebViewClient and returns the Result handed to the result page. How many grid rows fit depends
 * on screen height, so the scrolling tests fix it with @Config height qualifiers. StandInServer
 * supplies order ids, paid states, captchas and the unusual-request answer.
 */
package cn.m4399.recharge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.activities.BankTabActivity;
import cn.m4399.recharge.activities.CardFixedActivity;
import cn.m4399.recharge.activities.MultiCardActivity;
import cn.m4399.recharge.activities.PayResultActivity;
import cn.m4399.recharge.activities.PayWebActivity;
import cn.m4399.recharge.activities.SingleCardActivity;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.RechargeCenter;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.widgets.CaptchaDialog;
import cn.m4399.recharge.widgets.MyProgressDialog;

import com.elravik.framework.IAPOnlineYj4399;
import com.elravik.framework.TestHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Card, Tenpay and bank payments from the recharge centre, the pay web page and the captcha.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPayJobTest {
    /**
     * Pay requests are posted to this URL with ?ac=api, and redirects to it with ?ac=display end
     * the pay web page.
     */
    private static final String NOTIFY = "http://pay.example/pay/sdk_pay_notify.php";
    /**
     * Each pay-finished callback adds one "code:desc" entry; a new test instance starts with an
     * empty list.
     */
    private final List<String> finished = new ArrayList<String>();
    private Activity game;

    @Before
    public void setUp() {
        // Every test starts from a new host activity, which pay() uses as the activity that opens
        // the centre.
        game = TestHost.start();
    }

    /** Pays amount through the recharge centre, set up as RechargePayProcessor does; returns the centre screen. */
    private Activity pay(long amount, boolean excess) {
        // signIn returns a URI whose query carries the access_token, username and uid passed to
        // pay below.
        Uri user = Uri.parse(TestHost.signIn("card"));
        RechargeCenter center = new RechargeCenter(game);
        center.setGameInfo("示例游戏", StandInServer.GAME_UNION);
        center.setGameCurrency("元宝", 10);
        // For group 73 this picks the page: true opens MultiCardActivity and false
        // CardFixedActivity, as the tests below show.
        center.setSupportExcess(excess);
        center.setOnPayFinishedListener((success, code, desc) -> finished.add(code + ":" + desc));
        center.pay(user.getQueryParameter("access_token"), user.getQueryParameter("username"),
                user.getQueryParameter("uid"), "1", "EL1", amount, "");
        return TestHost.next(game);
    }

    /** Clicks the channel group's icon on the centre screen and returns the page it opens. */
    private static Activity choose(Activity centre, int group) {
        GridView grid = (GridView) view(centre, "payment_gridview");
        // Relies on grid positions matching the order of getPayMethods, so the index of a method
        // is the position of its icon.
        for (int i = 0; i < RechargeManager.getPayMethods().size(); i++) {
            if (RechargeManager.getPayMethods().valueAt(i).group == group) {
                grid.performItemClick(null, i, i);
                return TestHost.next(centre);
            }
        }
        // Fails the test if no method of that group is offered for this sum.
        throw new AssertionError("no icon " + group);
    }

    private static View view(Object page, String id) {
        int viewId = ResourceHelper.getViewId(id);
        // Accepts an activity or a dialog, since the instruction and captcha views live in
        // dialogs.
        return page instanceof Activity ? ((Activity) page).findViewById(viewId) : ((Dialog) page).findViewById(viewId);
    }

    private static String text(Object page, String id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private static void click(Object page, String id) {
        view(page, id).performClick();
    }

    /** Enters a card and pays; returns the pay web page. */
    private static Activity payCard(Activity card) {
        ((EditText) view(card, "serial")).setText("123456");
        ((EditText) view(card, "passwd")).setText("654321");
        // Both card fields must be filled, or the page only toasts card_error_tips, as the first
        // test checks.
        click(card, "goto_pay");
        return TestHost.next(card);
    }

    /** Scrolls the grid so that the row of position shows at its top. */
    private static void scroll(GridView grid, int position) {
        grid.setSelection(position);
        // Idling runs the layout pass, so getChildAt then returns the rows now on screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the sum or bank of the grid's child on screen. */
    private static void pick(GridView grid, int child) {
        // child counts cells on screen, not adapter positions; after a scroll child 0 is the first
        // cell of the visible row.
        grid.getChildAt(child).findViewById(ResourceHelper.getViewId("rmd_item")).performClick();
    }

    private static String payType(Activity web) {
        return web.getIntent().getStringExtra("pay_type");
    }

    /** Redirects the pay web page to url; returns the result the result page shows. */
    private static Result redirect(Activity web, String url) {
        WebView webView = (WebView) view(web, "pay_webview");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the page load the URL; onPageStarted is where the page reacts to
        // it.
        assertFalse(client.shouldOverrideUrlLoading(webView, url));
        client.onPageStarted(webView, url, null);
        Activity result = TestHost.next(web);
        // Starting the result page must also finish the web page.
        assertTrue(result instanceof PayResultActivity && web.isFinishing());
        return result.getIntent().getParcelableExtra("result");
    }

    @Test
    public void singleCardPaysOnThePayPage() {
        Activity card = choose(pay(12, true), 72);
        assertTrue(card instanceof SingleCardActivity);
        click(card, "goto_pay");
        // Paying with empty card fields is refused with a toast before any order is made.
        assertEquals(ResourceHelper.getString("card_error_tips"), ShadowToast.getTextOfLatestToast());
        click(card, "sdk_instruction");
        Dialog instruction = ShadowDialog.getLatestDialog();
        assertEquals(ResourceHelper.getString("title_junka") + "|" + ResourceHelper.getString("ins_junka"),
                text(instruction, "int_title") + "|" + text(instruction, "instruction"));
        Activity web = payCard(card);
        assertTrue(web instanceof PayWebActivity);
        assertEquals("72", payType(web));
        // The pay page URL ends with the id of the order the server just created.
        assertTrue(web.getIntent().getStringExtra("pay_url").endsWith("order=" + StandInServer.lastOrderId()));
        assertFalse(StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=api"));
    }

    /** A 12 payment on the card channel: its sum grid scrolled to the last row, whose first sum is picked and paid. */
    private String sumPaidAfterScrolling(int channel, String grid) {
        Activity card = choose(pay(12, true), channel);
        GridView sums = (GridView) view(card, grid);
        // The first idle lays out the grid, so scroll and pick act on real child views.
        shadowOf(Looper.getMainLooper()).idle();
        scroll(sums, 6);
        pick(sums, 0);
        // The sum paid is read from the order the web page received, not from the grid.
        return ((Order) payCard(card).getIntent().getParcelableExtra("order")).getAmount();
    }

    // on the default 470dp screen the sum grid shows one row at a time
    @Test
    public void singleCardSumChosenAfterScrollingIsPaid() {
        // the chosen 15 scrolls off for the last row: 100
        assertEquals("100", sumPaidAfterScrolling(72, "rmd_gridview"));
    }

    @Test
    public void fixedSumCardsListTheCardTypesAllowingTheSum() {
        // With excess off, group 222 opens the fixed-sum card page.
        Activity card = choose(pay(10, false), 222);
        assertTrue(card instanceof CardFixedActivity);
        ((EditText) view(card, "serial")).setText("123456");
        click(card, "goto_pay");
        assertEquals(ResourceHelper.getString("card_error_tips"), ShadowToast.getTextOfLatestToast());
        assertEquals("222", payType(payCard(card)));

        Activity phoneCard = choose(pay(10, false), 73);
        assertTrue(phoneCard instanceof CardFixedActivity);
        assertEquals(169, phoneCard.getIntent().getIntExtra("dId", 0));
        // of the three phone cards only the mobile card takes 10
        assertEquals(1, ((GridView) view(phoneCard, "czk_det_gridview")).getAdapter().getCount());
        click(phoneCard, "sdk_instruction");
        assertEquals(ResourceHelper.getString("ins_shenzhouxing"), text(ShadowDialog.getLatestDialog(), "instruction"));
        assertEquals("73", payType(payCard(phoneCard)));
    }

    @Test
    public void fixedSumPhoneCardPageReusesTheLastCardOnlyWhenItTakesTheSum() {
        StandInServer.setSupport(false);
        IAPOnlineYj4399 plugin = new IAPOnlineYj4399(game);
        TestHost.waitFor(() -> TestHost.payResults.contains("5:"));
        plugin.payForProduct(TestHost.product("10", "2"));
        TestHost.signInOnLoginDialog("carol");
        Activity card = choose(TestHost.next(game), 73);
        GridView cards = (GridView) view(card, "czk_det_gridview");
        shadowOf(Looper.getMainLooper()).idle();
        // mobile, unicom and telecom cards all take 20
        cards.getChildAt(1).findViewById(ResourceHelper.getViewId("rmd_item")).performClick();
        Activity web = payCard(card);
        assertEquals("74", payType(web));
        String order = StandInServer.lastOrderId();
        // Once paid, the display redirect yields code 9000.
        assertTrue(StandInServer.markPaid(order));
        assertEquals(9000, redirect(web, NOTIFY + "?ac=display&order=" + order).getCode());

        // The next order takes only the mobile card, so the unicom card chosen before is not
        // reused and the page pays as 73.
        plugin.payForProduct(TestHost.product("10", "1"));
        Activity phoneCard = choose(TestHost.next(game), 73);
        assertEquals(1, ((GridView) view(phoneCard, "czk_det_gridview")).getAdapter().getCount());
        assertEquals("73", payType(payCard(phoneCard)));
    }

    // on the default 470dp screen this page leaves its sum grid no height, so no sum to click
    @Test
    @Config(qualifiers = "h720dp")
    public void multiCardPaysTheChosenCardAndSum() {
        Activity card = choose(pay(12, true), 73);
        assertTrue(card instanceof MultiCardActivity);
        click(card, "card_provider");
        // The card list is in the popup that the provider button opens, so it is found through the
        // latest popup window.
        ListView cards = shadowOf(game.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(ResourceHelper.getViewId("card_listview"));
        cards.performItemClick(cards.getAdapter().getView(1, null, cards), 1, 1);
        assertEquals(ResourceHelper.getString("liantongka"), text(card, "card_text"));
        GridView sums = (GridView) view(card, "czk_gridview");
        shadowOf(Looper.getMainLooper()).idle();
        // 20, 30, 50 of the unicom card
        sums.getChildAt(2).findViewById(ResourceHelper.getViewId("rmd_item")).performClick();
        Activity web = payCard(card);
        assertEquals("74", payType(web));
        assertEquals("50", ((Order) web.getIntent().getParcelableExtra("order")).getAmount());
    }

    // on a 520dp screen the sum grid shows one row at a time
    @Test
    @Config(qualifiers = "h520dp")
    public void multiCardSumChosenAfterScrollingIsPaid() {
        // the chosen 20 scrolls off for the last row: 500
        assertEquals("500", sumPaidAfterScrolling(73, "czk_gridview"));
    }

    @Test
    public void tenpayOpensThePayPage() {
        Activity tenpay = choose(pay(10, false), 76);
        click(tenpay, "goto_pay");
        Activity web = TestHost.next(tenpay);
        assertEquals("76", payType(web));
        // Tenpay skips any form: one tap creates the order and opens the pay page on it.
        assertTrue(web.getIntent().getStringExtra("pay_url").endsWith("order=" + StandInServer.lastOrderId()));
        assertFalse(StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=api"));
    }

    @Test
    public void payTappedTwiceHidesBothLoadingDialogs() {
        Activity tenpay = choose(pay(10, false), 76);
        click(tenpay, "goto_pay");
        click(tenpay, "goto_pay");
        // Each tap shows its own MyProgressDialog; other dialogs are filtered out before counting.
        List<Dialog> loading = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        loading.removeIf(dialog -> !(dialog instanceof MyProgressDialog));
        assertEquals(2, loading.size());
        TestHost.next(tenpay);
        TestHost.next(tenpay);
        // Both pages were started, and neither loading dialog may stay on screen.
        assertFalse(loading.get(0).isShowing() || loading.get(1).isShowing());
    }

    @Test
    public void bankPaysWithTheChosenBank() {
        Activity sum = choose(pay(10, true), 710);
        click(sum, "goto_pay");
        Activity banks = TestHost.next(sum);
        assertTrue(banks instanceof BankTabActivity);
        GridView grid = (GridView) view(banks, "rmd_gridview");
        // Child 1 is CCB, which the order carries in its extra info 3.
        grid.getChildAt(1).findViewById(ResourceHelper.getViewId("rmd_item")).performClick();
        click(banks, "goto_pay");
        Activity web = TestHost.next(banks);
        assertEquals("710", payType(web));
        assertEquals("CCB", ((Order) web.getIntent().getParcelableExtra("order")).getExtraInfo3());
    }

    /** The bank page of a 10 payment, its grid laid out. */
    private GridView banks() {
        Activity sum = choose(pay(10, true), 710);
        click(sum, "goto_pay");
        // The bank page opens from the sum page's pay button, and the idle lays out its grid.
        GridView grid = (GridView) view(TestHost.next(sum), "rmd_gridview");
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static String bankPaid(GridView grid) {
        // The grid's context is the bank page, whose pay button is clicked.
        Activity banks = (Activity) grid.getContext();
        click(banks, "goto_pay");
        return ((Order) TestHost.next(banks).getIntent().getParcelableExtra("order")).getExtraInfo3();
    }

    // on a 320dp screen the bank grid shows one row at a time
    @Test
    @Config(qualifiers = "h320dp")
    public void bankChosenBeforeScrollingStaysChosen() {
        GridView grid = banks();
        pick(grid, 1);
        // the second row, BOC and CMB, in the cells of the first
        scroll(grid, 4);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The second row reuses the first row's cells; none may show as selected, so the
            // choice of CCB does not stay on a recycled view.
            assertFalse(grid.getChildAt(i).findViewById(ResourceHelper.getViewId("rmd_item")).isSelected());
        }
        scroll(grid, 0);
        // Scrolled back, the earlier choice is still the one paid.
        assertEquals("CCB", bankPaid(grid));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void bankChosenAfterScrollingBackIsPaid() {
        GridView grid = banks();
        scroll(grid, 4);
        // Child 1 here is CMB in the second row; the later pick of CCB replaces it.
        pick(grid, 1);
        scroll(grid, 0);
        pick(grid, 1);
        assertEquals("CCB", bankPaid(grid));
    }

    @Test
    public void payPageEndsWithTheOrderStateAndReportsIt() {
        Activity tenpay = choose(pay(10, false), 76);
        click(tenpay, "goto_pay");
        Activity web = TestHost.next(tenpay);
        String order = StandInServer.lastOrderId();
        String display = NOTIFY + "?ac=display&order=" + order;
        // A pay_info_display redirect with from=bank returns a Result whose extra is the order id.
        assertEquals(order, redirect(web, "http://pay.example/pay/pay_info_display.php?order=" + order
                + "&from=bank").getExtra());
        // Each redirect finishes its page, so every one runs on a new PayWebActivity built from
        // the same intent.
        String[] redirects = { display, display + "&msg=card-99", NOTIFY + "?ac=display&order=1", display };
        for (int i = 0; i < redirects.length; i++) {
            if (i == 3) {
                // Only the fourth redirect comes after the order is paid.
                assertTrue(StandInServer.markPaid(order));
            }
            redirect(Robolectric.buildActivity(PayWebActivity.class, web.getIntent()).setup().get(), redirects[i]);
        }
        // Five redirects in all, so the listener must have five entries before the string is
        // compared.
        TestHost.waitFor(() -> finished.size() == 5);
        assertEquals("[4000:" + ResourceHelper.getString("result_system_abnormal") + ", 7001:"
                + ResourceHelper.getString("result_failed_pay_online") + ", 9001:"
                + ResourceHelper.getString("result_on_process") + ", 0:订单不存在, 9000:"
                + ResourceHelper.getString("result_success") + "]", finished.toString());
    }

    /** Pay requests of the order in quick succession, until the server asks for a captcha. */
    private static void unusualPayRequests() {
        Order order = RechargeManager.getOrder();
        HashMap<String, String> form = new HashMap<String, String>();
        String[] values = { order.getUid(), order.getToken(), order.getUsername(), order.getServer(),
                order.getGameUnion(), order.getMark(), order.getAmount(), "76", order.sign() };
        // Keys pair with values by index, so both arrays must keep the same order; pay type 76 is
        // Tenpay.
        String[] keys = { "uid", "token", "uname", "server", "game_union", "mark", "pay_money", "pay_type", "sdk_sign" };
        for (int i = 0; i < keys.length; i++) {
            form.put(keys[i], values[i]);
        }
        String answer = "";
        // Posts up to 20 requests and stops at the first answer containing request_unusual.
        for (int i = 0; i < 20 && !answer.contains("request_unusual"); i++) {
            answer = HttpUtil.postForm(NOTIFY + "?ac=api", form);
        }
    }

    /** Pays on the Tenpay page after unusual pay requests; returns the captcha dialog, its image loaded. */
    private static Dialog captchaOnPay(Activity tenpay) {
        unusualPayRequests();
        click(tenpay, "goto_pay");
        // The dialog comes first and its image loads later, so both are waited for before it is
        // returned.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog
                && ((ImageView) view(ShadowDialog.getLatestDialog(), "id_code")).getDrawable() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void captchaGuardsUnusualPayRequests() {
        Activity tenpay = choose(pay(10, false), 76);
        // pay requests in quick succession make the server ask for a captcha
        Dialog captcha = captchaOnPay(tenpay);
        View message = view(captcha, "id_message");
        ((EditText) view(captcha, "id_edittext")).setText("x");
        click(captcha, "id_ok");
        TestHost.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(tenpay).peekNextStartedActivity());
        // a new image, in a new session
        click(captcha, "id_refresh");
        TestHost.waitFor(() -> message.getVisibility() == View.INVISIBLE);
        // Refreshing also clears the input.
        assertEquals("", text(captcha, "id_edittext"));
        ((EditText) view(captcha, "id_edittext")).setText(StandInServer.lastCaptcha());
        click(captcha, "id_ok");
        assertEquals("76", payType(TestHost.next(tenpay)));
        assertFalse(captcha.isShowing());
        assertFalse(StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=captcha")
                || StandInServer.servedPlain("pay.example/pay/sdk_pay_notify.php?ac=checkcap"));
    }

    @Test
    public void captchaShowsAgainWhenTheRetriedPayRequestIsUnusualToo() throws Exception {
        Activity tenpay = choose(pay(10, false), 76);
        Dialog captcha = captchaOnPay(tenpay);
        ImageView code = (ImageView) view(captcha, "id_code");
        // Kept to tell when the image has been replaced, i.e. the dialog was shown again.
        Drawable first = code.getDrawable();
        ((EditText) view(captcha, "id_edittext")).setText(StandInServer.lastCaptcha());
        click(captcha, "id_ok");
        // quick requests again, queued behind the check on the tasks' executor and before the pay request is retried
        FutureTask<Void> again = new FutureTask<Void>(ChannelPayJobTest::unusualPayRequests, null);
        AsyncTask.SERIAL_EXECUTOR.execute(again);
        again.get(10, TimeUnit.SECONDS);
        // A new image shows the retried pay request got the unusual answer and the dialog asked
        // again.
        TestHost.waitFor(() -> code.getDrawable() != first);
        assertTrue(captcha.isShowing());
        ((EditText) view(captcha, "id_edittext")).setText(StandInServer.lastCaptcha());
        click(captcha, "id_ok");
        assertEquals("76", payType(TestHost.next(tenpay)));
    }

    @Test
    public void refusedOrUnsentPayRequestsAreToasted() {
        // A token lifetime of 0 makes the server refuse the order, which is toasted as
        // result_order_error.
        StandInServer.setTokenLifetime(0);
        Activity tenpay = choose(pay(10, false), 76);
        click(tenpay, "goto_pay");
        TestHost.waitFor(() -> ResourceHelper.getString("result_order_error").equals(ShadowToast.getTextOfLatestToast()));
        ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the request fail before sending, with the order_fail_no_network
        // toast.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(tenpay, "goto_pay");
        TestHost.waitFor(() -> ResourceHelper.getString("order_fail_no_network").equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure opens any page.
        assertNull(shadowOf(tenpay).peekNextStartedActivity());
    }
}
