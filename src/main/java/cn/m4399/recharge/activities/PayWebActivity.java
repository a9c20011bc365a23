/*
 * Hosts a web payment page in a WebView and turns the pages it reaches into a Result for the
 * result screen. Each page start is checked: a URL containing pay_info_display.php ends the flow
 * with code 4000 and the order number from its order= parameter. A URL containing ac=display is
 * queried on a background thread, whose Result comes back to mHandler as message 105. Both paths
 * end in finishWithResult, which opens the result page and closes this one. For pay type 71 the
 * screen also shows an install popup and listens for package installs, resuming payment on the
 * next onResume once the watched package arrives.
 */
package cn.m4399.recharge.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.handler.PayHandler;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.widgets.AlipayIconPopup;
import cn.m4399.recharge.widgets.AlipayInstallDialog;
import cn.m4399.recharge.widgets.MyProgressDialog;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class PayWebActivity extends BaseActivity {

    WebView payWebView;
    AlipayIconPopup installPopup;
    MyProgressDialog progressDialog;
    String payUrl, payType;
    /**
     * Set by the package receiver and cleared by resumePay, so payment resumes only after the user
     * returns to this screen.
     */
    private boolean payPending;
    /**
     * Kept so that onDestroy can unregister it.
     */
    private PackageAddedReceiver packageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        
        // requestWindowFeature has to be called before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId("m4399_rec_page_pay_web"));

        order = getIntent().getParcelableExtra("order");
        payType = getIntent().getStringExtra("pay_type");
        payUrl = getIntent().getStringExtra("pay_url");

        payWebView = (WebView) findViewById(getViewId("pay_webview"));
        initWebView();

        payPending = false;
        registerPackageReceiver();
    }

    @SuppressLint({
            "JavascriptInterface", "SetJavaScriptEnabled"
    })
    private void initWebView() {
        WebSettings settings = payWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        payWebView.setWebViewClient(new PayWebViewClient());
        // The progress dialog must exist before loadUrl, because onPageStarted shows it for the
        // first page.
        progressDialog = MyProgressDialog.create(this, getStringValue("on_loading"));
        payWebView.loadUrl(payUrl);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes repeat, but the null check builds the popup only once per activity
        // instance, and only for pay type 71.
        if (payType.equals("71") && null == installPopup) {
            installPopup = new AlipayIconPopup(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlipayInstallDialog installationDialog = new AlipayInstallDialog(
                            PayWebActivity.this, PayWebActivity.getLayoutId("m4399_rec_dialog_install_hint"),
                            PayWebActivity.getStyleId("MyDialog"));
                    installationDialog.setCancelListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View clickedView) {
                            installationDialog.hide();
                        }
                    });
                    installationDialog.show();
                }
            });

            if (null != installPopup) {
                // The popup's size is a fraction of the screen: a 1080-pixel width gives 180
                // pixels in landscape and 270 in portrait. Any other orientation value leaves the
                // popup built but not shown.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    installPopup.setWidth(dm.widthPixels / 6);
                    installPopup.setHeight(dm.heightPixels / 9);
                    installPopup.showAtLocation(payWebView, Gravity.TOP | Gravity.RIGHT, 20, 60);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    installPopup.setWidth(dm.widthPixels / 4);
                    installPopup.setHeight(dm.heightPixels / 16);
                    installPopup.showAtLocation(payWebView, Gravity.TOP | Gravity.RIGHT, 20, 60);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The popup and the receiver are released here so neither outlives the activity.
        if (null != installPopup) {
            installPopup.dismiss();
        }
        if (null != packageReceiver) {
            unregisterReceiver(packageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (payPending && payType.equals("71")) {
            // The order is read again from the intent rather than taken from the order field.
            Order webviewOrder = getIntent().getParcelableExtra("order");
            resumePay(webviewOrder);
        }
    }

    /**
     * Looks up the channel by payType, builds its handler and pays with the given order, then
     * clears the pending flag so later resumes do nothing.
     */
    private void resumePay(Order order) {
        order.copy().setChannelId("77");
        payChannel = RechargeManager.getChannel(Integer.parseInt(payType));
        payChannel.createHandler(this);
        payChannel.handler.pay(order);
        payPending = false;
    }

    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // Returning false leaves every navigation to the WebView.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);

            String resultMsg, resultOrder;
            Result result;
            String successPage = "pay_info_display.php";

            if (matches(successPage, url)) {
                view.stopLoading();
                // Splitting on "order=" or "&" puts the order value at index 1 only if order=
                // comes before any "&"; for example, "a?order=123&x=1" gives ["a?", "123", "x=1"].
                resultOrder = url.split("(order=)|&")[1];
                resultMsg = Result.messageForCode(PayWebActivity.this, 4000);
                result = new Result(4000, resultMsg, payType, resultOrder, 0);
                finishWithResult(result);
            }
            else if(matches("ac=display", url)) {
                view.stopLoading();
                new Thread(new PayQueryTask(url, mHandler)).start();
            }
            // The dialog is shown on every page start, including the intercepted ones stopped
            // above; onPageFinished hides it.
            progressDialog.showDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.hideDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Created with the activity on the main thread, so the Result from the query thread is
     * finished on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 105:
                    finishWithResult((Result) message.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Passes the order field taken from the intent in onCreate.
     */
    private void finishWithResult(Result result) {
        PayHandler.openResultPage(this, result, order);
        this.finish();
    }

    private class PayQueryTask implements Runnable {

        boolean hasMsgParam;
        Handler handler;
        String queryUrl;

        public PayQueryTask(String url, Handler handler) {
            this.queryUrl = url;
            this.handler = handler;
            // A msg= parameter in the query URL blocks the 9000 branch and enables the 9001
            // branch.
            this.hasMsgParam = matches("msg=", url);
        }

        @Override
        public void run() {
            // Starts from code 7001 with no order, so a null or unparseable response keeps 7001
            // and its stock message. With JSON, the checks run in this order: a "success" stat
            // with order_stat "1" and no msg= gives 9000; a msg= URL containing card-99 gives
            // 9001; a JSON-null msg keeps 7001; any other msg becomes the message, with code 0 if
            // it is non-empty. An empty msg keeps 7001 with empty text.
            int resultCode = 7001, hasDelay = 0;
            String resultMsg = null, resultOrder = null;
            boolean invalid = false;

            JSONObject resultJson = HttpUtil.parseJsonResponse(HttpUtil.httpGet(queryUrl));
            if (resultJson != null) {
                // order number from the query response
                resultOrder = resultJson.optString("ordernum");
                // The launch URL must contain order=; the value taken is the text between it and
                // the next "&".
                String givenOrder = PayWebActivity.this.payUrl.split("order=")[1].split("&")[0];
                if (resultOrder.equals(givenOrder)) {
                    invalid = true;
                }
                if (resultJson.optString("stat").equals("success")
                        && resultJson.optString("order_stat").equals("1") && !hasMsgParam) {
                    resultCode = 9000;
                    resultMsg = Result.messageForCode(PayWebActivity.this, 9000);
                    invalid = false;
                } else if (hasMsgParam && matches("card-99", queryUrl)) {
                    resultCode = 9001;
                    resultMsg = Result.messageForCode(PayWebActivity.this, 9001);
                    invalid = false;
                } else if (resultJson.isNull("msg")) {
                    resultMsg = Result.messageForCode(PayWebActivity.this, 7001);
                } else {
                    resultMsg = resultJson.optString("msg");
                    if (resultMsg != null && resultMsg.length() != 0) {
                        resultCode = 0;
                    }
                }
            }

            if (resultMsg == null) {
                resultMsg = Result.messageForCode(PayWebActivity.this, resultCode);
            }
            // The delay flag is 1 only when the returned ordernum equals the launch order and
            // neither the 9000 nor the 9001 branch ran.
            if (invalid == false) {
                hasDelay = 0;
            } else {
                hasDelay = 1;
            }
            Result result = new Result(resultCode, resultMsg, payType, resultOrder, hasDelay);
            // The Result is posted to the handler, so finishWithResult runs on the handler's
            // thread rather than on this worker.
            Message msg = handler.obtainMessage(105);
            msg.obj = result;
            msg.sendToTarget();
        }
    }

    @Override
    public void onGotoPayButtonClicked(View view) {}

    /**
     * Treats the first argument as a regular expression and reports whether it occurs anywhere in
     * the value, not whether the whole value matches.
     */
    private boolean matches(String regex, String value) {
        return Pattern.compile(regex).matcher(value).find();
    }

    /**
     * Sets payPending when an added package's data string ends with the watched package name; only
     * the flag changes here, and payment resumes in onResume.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String dataString = intent.getDataString();
                if (dataString.endsWith("com.alipay.android.app")) {
                    payPending = true;
                }
            }

        }
    }

    private void registerPackageReceiver() {
        packageReceiver = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        // The package data scheme is required, because package-added broadcasts carry a package:
        // URI and a filter without that scheme would not match them.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        this.registerReceiver(packageReceiver, filter);
    }

}
