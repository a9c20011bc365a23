/*
 * Posts a payment-related form to the server on a background task and turns the JSON reply into a
 * status. Success and error replies go to the caller's handler, captcha demands open a captcha
 * dialog, and a missing reply shows a no-network toast. In the captcha flow, fetchCaptcha
 * downloads an image into captchaBitmap, and the OK button posts the input to the check endpoint.
 * A passed check (111) calls start again with the same params, so one PayRequest may send its form
 * several times. uiHandler drives every dialog change, and the loading dialog is shown before and
 * hidden after each run.
 */
package cn.m4399.recharge.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.support.SdkLog;
import cn.m4399.recharge.widgets.CaptchaDialog;
import cn.m4399.recharge.widgets.MyProgressDialog;
import cn.m4399.recharge.widgets.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Request the payment url for each payment channel.
 */
public class PayRequest {
    /**
     * Created on the first captcha demand and reused for later ones; it stays null if the server
     * never asks for a captcha.
     */
    private CaptchaDialog dialog;

    private String url;
    /**
     * The caller's map is used and changed in place: the constructor adds phone, and every resend
     * after a captcha check posts this same map.
     */
    private HashMap<String, String> params;
    private Context mContext;
    private Handler mHandler;
    /**
     * Written on CaptchaFetchTask's background thread and read in uiHandler after message 112. A
     * null value is reported as a no-network toast.
     */
    private Bitmap captchaBitmap;
    private MyProgressDialog loadingDialog;

    public PayRequest(String url, HashMap<String, String> params,
                      Context context, Handler handler) {
        this.url = url;
        this.params = params;
        // Every request built here carries the phone number, overwriting any phone key the caller
        // put in the map.
        this.params.put("phone", RechargeManager.getPhoneNumber());
        this.mContext = context;
        this.mHandler = handler;
        // One loading dialog per request object, shown in onPreExecute and hidden in onPostExecute
        // of each run.
        this.loadingDialog = MyProgressDialog.create(mContext,
                ResourceHelper.getString("on_loading"));
    }

    public void start() {
        PayRequestTask task = new PayRequestTask();
        // Each call creates a new task because an AsyncTask instance can execute only once. This
        // is also how a passed captcha check resends the form.
        task.execute();
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private class PayRequestTask extends AsyncTask<Integer, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... integers) {
            JSONObject jsonData;
            // With no network, the request is skipped and null is returned, which parseStatusCode
            // turns into 96.
            if (HttpUtil.isNetworkAvailable(mContext)) {
                jsonData = HttpUtil.parseJsonResponse(HttpUtil
                        .postForm(url, params));
            } else {
                jsonData = null;
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            int statusCode = parseStatusCode(jsonObject);
            switch (statusCode) {
                // Both success and error replies reach the caller's handler, so callers receive
                // error replies as well and must look at the data themselves.
                case 108:
                case 113: {
                    dispatchResult(jsonObject);
                }
                break;
                case 109: {
                    // need show captcha edit and let user input the captcha
                    // code
                    sendStatusMessage(statusCode);
                }
                break;
                case 110: {
                    // submit is failed
                    // need show captcha edit and let user input the captcha
                    // code , but show the error code text
                    sendStatusMessage(statusCode);
                }
                break;
                // Only a missing reply shows this toast. Status 0 from an unknown stat value shows
                // nothing.
                case 96: {
                    ToastUtil.show(
                            mContext,
                            ResourceHelper
                                    .getString("order_fail_no_network"),
                            2000);
                }
                // Case 96 falls through to here, which only breaks.
                default:
                    break;
            }

            // dismiss the captcha dialog, unless the reply asks for a captcha again
            if (dialog != null && dialog.isShowing() && statusCode != 109 && statusCode != 110) {
                dialog.dismiss();
            }

            // hide progress dialog
            loadingDialog.hideDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show progress dialog
            loadingDialog.showDialog();
        }

        private int parseStatusCode(JSONObject jsonObject) {
            // Logs only the parameter names, not their values, plus the whole reply.
            SdkLog.d("PayRequestUrlTools", "params: " + params.keySet());
            SdkLog.d("PayRequestUrlTools", "WholeUrl: " + jsonObject);

            // Mapping: no reply gives 96, request_unusual 109, captcha_error 110, success 108,
            // error 113, and any other stat keeps 0.
            int statusCode = 0;
            if (jsonObject == null) {
                statusCode = 96;
            } else {
                String stat = jsonObject.optString("stat");
                if (stat.equals("request_unusual")) {
                    statusCode = 109;
                } else if (stat.equals("captcha_error")) {
                    statusCode = 110;
                } else if (stat.equals("success")) {
                    statusCode = 108;
                } else if (stat.equals("error")) {
                    statusCode = 113;
                }
            }

            return statusCode;
        }

        /**
         * Reached only for 108 or 113, so jsonObject is never null here. All results go to the
         * caller's handler as 106 for amount URLs, 107 for exchange URLs and 103 for any other
         * URL.
         */
        private void dispatchResult(JSONObject jsonObject) {
            Message message = mHandler.obtainMessage();
            // if this request is amount, then pass the jsonObject to the local-recharge
            if (url.endsWith("ac=amount")) {
                message.what = 106;
                message.obj = jsonObject.optJSONObject("amount");
            }
            // this request is exchange game msg
            else if (url.endsWith("ac=exchange")) {
                message.what = 107;
                message.obj = buildResult(jsonObject);
            }
            // this request is a payment
            else {
                message.what = 103;
                // Payment URLs need pay_type in params; without it this line throws
                // NullPointerException. Pay types 77, 82, 79 and 80 get the whole JSON object, and
                // 77 also sets arg1. Every other channel gets only the url value, which opt leaves
                // null when the reply has none.
                if (params.get("pay_type").equals("77")) {
                    // for alipay, pass the jsonObject object to the view
                    message.obj = jsonObject;
                    message.arg1 = 77;
                } else if (params.get("pay_type").equals("82")
                        || params.get("pay_type").equals("79")
                        || params.get("pay_type").equals("80")) {
                    // for umpay huafubao and sms, pass the jsonObject object to the
                    // view
                    message.obj = jsonObject;
                } else {
                    // other channels get the pay url
                    message.obj = jsonObject.opt("url");
                }
            }
            message.sendToTarget();
        }

        /**
         * 109 and 110 go to uiHandler, not the caller's handler, so the captcha flow stays inside
         * this class.
         */
        private void sendStatusMessage(int statusCode) {
            // Dispatch a status message
            uiHandler.obtainMessage(statusCode).sendToTarget();
        }

        /**
         * 将兑换游戏币的响应信息转换成为其他支付渠道的数据格式。
         */
        private Result buildResult(JSONObject jo) {
            String msg = null;
            int code = 7003;
            String orderNum = "";

            // Because dispatchResult only runs for a parsed reply, this null branch is not reached
            // from it, but it would give 7003 with an empty order number.
            if (jo == null) {
                code = 7003;
                orderNum = "";
            } else if (jo.optString("order_stat").equals("1")
                    && jo.optString("stat").equals("success")) {
                msg = null;
                code = 9000;
                orderNum = jo.optString("ordernum");
                RechargeManager.setAmount(-3.0);
                HistoryStore.saveType(mContext, "0");
                HistoryStore.incrementTimes(mContext);
            } else {
                code = 7002;
                orderNum = jo.optString("order");
                msg = jo.optString("msg");
            }

            // Only success and null replies take the generic text for their code. A failure keeps
            // the server's msg, which optString makes empty rather than null when it is absent.
            msg = msg == null ? Result
                    .messageForCode(
                            mContext, code) : msg;

            // Channel "0" and state 0 are used for every exchange result, success or not.
            return new Result(code, msg, "0",
                    orderNum, 0);
        }
    }

    /**
     * Runs on the thread that created this PayRequest, so all dialog work happens there. 109 opens
     * the dialog and loads a captcha, 110 shows the error line, 112 shows the fetched image, and
     * 111 resends the form. Other codes are ignored.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 109) {
                // show the dialog
                showCaptchaDialog();
                // get the captcha
                fetchCaptcha();
            } else if (message.what == 110) {
                // The dialog stays open and only its error line appears; the captcha image is not
                // refreshed.
                dialog.setMessageVisibility(View.VISIBLE);
            } else if (message.what == 112) {
                // set the captchaBitmap to the image view
                if (captchaBitmap != null) {
                    dialog.setCodeImage(captchaBitmap);
                    // A newly fetched image hides any earlier error line.
                    dialog.setMessageVisibility(View.INVISIBLE);
                } else {
                    ToastUtil.show(
                            mContext,
                            ResourceHelper.getString("id_refresh_no_network"),
                            2000);
                }
            } else if (message.what == 111) {
                // post the request params again
                start();
            }
            return false;
        }
    });

    /**
     * Show the captcha dialog.
     */
    private void showCaptchaDialog() {
        // show the dialog
        if (dialog == null) {
            // Creation is guarded, so a second 109 reuses the same dialog and listeners instead of
            // stacking new ones.
            dialog = new CaptchaDialog(mContext,
                    ResourceHelper.getStyleId("MyDialog"));

            dialog.setRefreshListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the input before fetching a new image stops old text from being
                    // checked against the new captcha.
                    dialog.clearInput();
                    fetchCaptcha();
                }
            });

            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press runs a new check task. Its outcome comes back through uiHandler
                    // as 111 or 110.
                    requestCaptchaCheck(dialog.getInput());
                }
            });

            dialog.show();
        }
    }

    /**
     * Submit the captcha input for checking
     *
     * @param captcha
     */
    private void requestCaptchaCheck(String captcha) {
        // Only token, uid and game_union are copied from the payment form, plus the typed captcha.
        // This local map shadows the params field.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", this.params.get("token"));
        params.put("uid", this.params.get("uid"));
        params.put("game_union", this.params.get("game_union"));
        params.put("captcha", captcha);
        CaptchaCheckTask task = new CaptchaCheckTask(params);
        task.execute();
    }

    /**
     * Fetch the captcha from network
     */
    private void fetchCaptcha() {
        CaptchaFetchTask task = new CaptchaFetchTask();
        task.execute();
    }

    private class CaptchaCheckTask extends
            AsyncTask<Integer, Integer, JSONObject> {
        HashMap<String, String> params;

        public CaptchaCheckTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            return requestCheck(params);
        }

        protected JSONObject requestCheck(Integer... params) {
            JSONObject jsonData;
            if (HttpUtil.isNetworkAvailable(mContext)) {
                // Sent with the session variant of the form post, unlike the payment form itself.
                jsonData = HttpUtil
                        .parseJsonResponse(HttpUtil
                                .postFormWithSession(
                                        "https://pay.example/pay/sdk_pay_notify.php?ac=checkcap",
                                        this.params));
            } else {
                jsonData = null;
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            onCheckResult(jsonObject);
        }

        protected void onCheckResult(JSONObject jsonObject) {
            Message message = uiHandler.obtainMessage();
            // With no reply, a toast is shown and the message still goes out with what 0, which
            // uiHandler ignores.
            if (jsonObject == null) {
                ToastUtil.show(
                        mContext,
                        ResourceHelper
                                .getString("id_fail_no_network"),
                        2000);
            } else if (jsonObject.optString("stat").equals("success")) {
                // A passed check makes uiHandler call start again, resending the original payment
                // form.
                message.what = 111;
            } else {
                message.what = 110;
            }
            // send the message
            message.sendToTarget();
        }
    }

    private class CaptchaFetchTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... integers) {
            return fetchCaptchaImage(integers);
        }

        protected Integer fetchCaptchaImage(Integer... integers) {
            // Runs on the background thread and writes the shared field. The return value is
            // always null and is not used.
            captchaBitmap = HttpUtil.fetchBitmap("https://pay.example/pay/sdk_pay_notify.php?ac=captcha");

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            onCaptchaFetched(integer);
        }

        protected void onCaptchaFetched(Integer integer) {
            // no need to check the data
            // send handler to fill the captchaBitmap to the view
            Message message = uiHandler.obtainMessage(112);
            message.sendToTarget();
        }
    }
}
