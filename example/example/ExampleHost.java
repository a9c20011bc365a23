package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.elravik.framework.IAPOnlineYj4399;
import com.elravik.framework.IAPWrapper;
import com.elravik.framework.UserWrapper;
import com.elravik.framework.UserYj4399;
import com.elravik.framework.Wrapper;
import com.sj4399.pay.wigdet.JsBridge;
import com.sj4399.pay.wigdet.LoginDialog;
import com.sj4399.pay.wigdet.WebPayDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the program as the elravik framework does in a game, under Robolectric: gives the
 * framework the developer info, loads the user and pay plug-ins on an Activity, logs a player in
 * (completing the stand-in sign-in page, which no WebView loads here), pays for one product on the
 * web pay page (which the player closes without paying), prints every action and pay result, and
 * destroys the plug-ins as the game ends.
 */
public class ExampleHost {

    /**
     * Running Game through JUnit lets RobolectricTestRunner supply the Android classes the
     * plug-ins call, which main itself runs without.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Game.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when every test in Game passed, so a calling script can check
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        /**
         * Every action and pay result lands here, so the wait for the pay result can scan what was
         * reported.
         */
        private final List<String> results = new ArrayList<String>();

        @Test
        public void run() throws Exception {
            StandInServer.start();
            StandInServer.setUnionState(1);
            Hashtable<String, String> developerInfo = new Hashtable<String, String>();
            developerInfo.put("uApiKey", StandInServer.APP_KEY);
            developerInfo.put("uApiSecret", StandInServer.APP_SECRET);
            developerInfo.put("oauthLoginServer", "http://game.elravik.example/login");
            // The developer info and both listeners are in place before any plug-in is made, so no
            // action or pay result can come before a listener exists.
            Wrapper.setDeveloperInfo(developerInfo);
            UserWrapper.setActionListener((plugin, code, msg) -> report("action " + code + " " + msg));
            IAPWrapper.setPayResultListener((plugin, code, msg) -> report("pay result " + code + " " + msg));
            Activity game = startGame();

            UserYj4399 user = new UserYj4399(game);
            user.login();
            // login opens the LoginDialog; this waits for it and then completes the sign-in on it.
            signInOnLoginDialog("player");
            // waitFor runs the main looper, where the login result arrives.
            waitFor(() -> user.isLogined());
            System.out.println("logged in as " + user.getUserID());

            IAPOnlineYj4399 pay = new IAPOnlineYj4399(game);
            pay.payForProduct(product("6", "1"));
            // The pay page's WebView can be read only once the WebPayDialog shows.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebPayDialog);
            System.out.println("order " + pay.getOrderId());
            WebView payPage = webViewOf(ShadowDialog.getLatestDialog());
            ((JsBridge) shadowOf(payPage).getJavascriptInterface("local_obj")).close();
            // Waits until the plug-in reports a pay result with code 2, the result this run
            // expects after the page closes without payment.
            waitFor(() -> results.stream().anyMatch(line -> line.startsWith("pay result 2")));
            user.destory();
            // One more pass of the main looper, so work that destory posted runs before the test
            // ends.
            waitFor(() -> true);
        }

        private void report(String line) {
            System.out.println(line);
            results.add(line);
        }
    }

    /** The game's Activity, on a phone with Wi-Fi and the game's task on top. */
    public static Activity startGame() {
        // setup takes the Activity through create, start and resume.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's default network has no type name, which a phone's always has
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A single task with the game's Activity on top, so the game counts as the app in front.
        task.topActivity = game.getComponentName();
        shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return game;
    }

    public static WebView webViewOf(Dialog dialog) {
        // Both dialogs hold their page in a field named webView; ReflectionHelpers throws when the
        // field is absent.
        return ReflectionHelpers.getField(dialog, "webView");
    }

    /** The product info the game hands the pay plug-in: count times price, for the player's role. */
    public static Hashtable<String, String> product(String price, String count) {
        // Price and count stay text, as the plug-in is handed them; product("6", "1") comes to 6 ×
        // 1 = 6.
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", "gem60");
        product.put("Product_Price", price);
        product.put("Product_Name", "60 gems");
        product.put("Product_Count", count);
        product.put("Role_Id", "1");
        product.put("Role_Name", "hero");
        product.put("Server_Id", "1");
        return product;
    }

    /** The player signs in on the login dialog, once it shows: its page is redirected to the callback url. */
    public static void signInOnLoginDialog(String name) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        WebView page = webViewOf(ShadowDialog.getLatestDialog());
        // No WebView loads pages here, so the callback url goes straight to the page's client, as
        // if the page had navigated there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn(name));
    }

    /** What the player does on the sign-in page: the page answers with the callback url. */
    public static String signIn(String name) {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(
                    "https://ptlogin.examplepay.example/oauth2/authorize.do").openConnection();
            // Without this the connection would follow the redirect, and the Location header with
            // the callback url would be gone.
            page.setInstanceFollowRedirects(false);
            page.setDoOutput(true);
            try (OutputStream out = page.getOutputStream()) {
                // The name is url-encoded, so a name holding '&' or '=' stays one field.
                out.write(("username=" + URLEncoder.encode(name, "UTF-8") + "&password=secret").getBytes("UTF-8"));
            }
            // null when the page answers without a redirect.
            return page.getHeaderField("Location");
        } catch (IOException e) {
            // Unchecked, so callers such as the test need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 10 seconds in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Idling once before the first check counts work that is already posted.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The pause gives work on other threads, such as the HTTP requests, time to post
                // to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
