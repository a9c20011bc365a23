/*
 * Routes a payment order to Alipay. It prefers the installed-app channel (77) and falls back to
 * the web channel (71) when the app channel is shut down, or when no app is installed and the user
 * declines the install prompt. pay picks the channel, and notifyServer posts the order through
 * PayRequest, which answers on mHandler with message 103. For channel 77 the reply JSON becomes an
 * Alipay parameter string, AlipayTask runs the SDK call off the main thread and posts message 101,
 * and handleAlipayResult turns the status into a result page. The order and outTradeNo fields
 * carry state between these steps, so pay must run before any handler message arrives.
 */
package cn.m4399.recharge.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.widgets.AlipayInstallDialog;

import com.alipay.android.app.sdk.AliPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AlipayPayment extends PayHandler {
    // maps of status codes to message resource keys
    static SparseArray<String> resultMessages = new SparseArray<String>();
    // The out_trade_no of the order
    private String outTradeNo;
    /**
     * Checked once in the constructor, so installing or removing Alipay while this handler lives
     * does not change the channel choice in pay.
     */
    private boolean aliPayInstalled;

    static {
        resultMessages.put(9000, "result_success");
        resultMessages.put(4000, "result_system_abnormal");
        resultMessages.put(4001, "result_error_data");
        resultMessages.put(4003, "result_account_unavailable");
        resultMessages.put(4004, "result_without_bound");
        resultMessages.put(4005, "result_failed_bound");
        resultMessages.put(4006, "result_failed_pay");
        resultMessages.put(4010, "result_rebind");
        resultMessages.put(6000, "result_on_update");
        resultMessages.put(6001, "result_user_canclled");
        resultMessages.put(7001, "result_failed_pay_online");
    }

    public AlipayPayment(Context context) {
        super(context);
        // if there is any alipay installed, use alipay native
        aliPayInstalled = AmountUtil.isAlipayInstalled(
                mContext);
    }

    @Override
    public void pay(Order order) {
        // Both channel states are read on each call, unlike aliPayInstalled. When both channels
        // are shut down, no branch below runs and nothing is sent or shown.
        boolean isAliSuspended = RechargeManager.getChannel(77).isShutDown();
        boolean isAliWebSuspended = RechargeManager.getChannel(71).isShutDown();

        // Stored before branching because the install dialog's cancel listener and the mHandler
        // callbacks read this field later, not the parameter.
        this.order = order;
        // If there is any alipay installed, use native firstly, if there is no one available or the native is
        // disabled, then try to use alipay web as alternate.
        if (aliPayInstalled) {
            // use alipay mobile
            if (!isAliSuspended) {
                order.setChannelId("77");
                notifyServer(order);
            }
            // use alipay web
            else if (!isAliWebSuspended) {
                order.setChannelId("71");
                notifyServer(order);
            }
        } else {
            // no any alipay installed, then ask the user to install
            if (!isAliSuspended) {
                // The order is not sent from here; it is sent only from the dialog's cancel
                // listener, which switches it to the web channel.
                showInstallHint();
            }
            // no any alipay installed and the native is suspended, then try to use alipay web
            else if (!isAliWebSuspended) {
                order.setChannelId("71");
                notifyServer(order);
            }
        }
    }

    private void showInstallHint() {
        final AlipayInstallDialog installDialog = new AlipayInstallDialog(mContext,
                getLayoutId("m4399_rec_dialog_install_hint"), getStyleId("MyDialog"));
        installDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installDialog.dismiss();
                // fall back to alipay web
                if (!RechargeManager.getChannel(71).isShutDown()) {
                    order.setChannelId("71");
                    notifyServer(order);
                }
            }
        });
        installDialog.show();
    }

    /**
     * PayRequest routes the server's reply to mHandler as message 103 and sets arg1 to 77 only
     * when pay_type is 77. That is how the handler tells the app channel from the web channel. The
     * body field reuses the game name.
     */
    private void notifyServer(Order order) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", order.getChannelId());
        params.put("token", order.getToken());
        params.put("uid", order.getUid());
        params.put("uname", order.getUsername());
        params.put("server", order.getServer());
        params.put("game_name", order.getGameName());
        params.put("game_union", order.getGameUnion());
        params.put("mark", order.getMark());
        params.put("pay_money", order.getAmount());
        params.put("jelock", String.valueOf(order.getType()));
        params.put("subject", order.getSubject());
        params.put("body", order.getGameName());
        params.put("sdk_sign", order.sign());
        new PayRequest("https://pay.example/pay/sdk_pay_notify.php?ac=api", params, mContext, mHandler).start();
    }

    /**
     * Alipay's request params need to be joint by "&".
     */
    private String buildPayParams(JSONObject orderInfo) {
        // params
        String partnerJoint = orderInfo.optString("params");
        // Takes the text between the out_trade_no marker and the subject marker in the
        // server-signed string. For example, partner="p"&out_trade_no="A1"&subject="coin" gives
        // A1. This relies on subject following out_trade_no.
        outTradeNo = AmountUtil.substringBetween(partnerJoint, "&out_trade_no=\"",
                "\"&subject");

        // sign
        String sign = orderInfo.optString("sign");
        try {
            // The signature is URL-encoded before it is quoted into the string. If the charset
            // were rejected, the raw signature would be used unchanged.
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String signType = getSignType();

        StringBuilder sb = new StringBuilder(String.valueOf(partnerJoint));
        // The result has the form params&sign="..."&sign_type="RSA", the ampersand-joined quoted
        // string handed to AliPay.pay.
        sb.append("&sign=\"").append(sign).append("\"&").append(signType);

        return sb.toString();
    }

    /**
     * The sign type appended after the signature.
     */
    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    private int parseResultStatus(String result) {
        // 7020 is kept when no status can be read. It is not in resultMessages, so it maps to the
        // online-pay failure text and is shown as a failed payment.
        int resultStatus = 7020;
        String resultStr = AmountUtil.substringBetween(
                result, "resultStatus=\\{", "\\}");
        // Any failure to parse, including a null extracted string, is swallowed and leaves the
        // default.
        try {
            resultStatus = Integer.parseInt(resultStr);
        } catch (Exception e) {
        }

        return resultStatus;
    }

    private static String getResultDesc(int resultStatus) {
        // Unknown codes are swapped for the online-pay failure key before the resource lookup, so
        // every code resolves to some key.
        return getString(resultMessages.get(resultStatus,
                "result_failed_pay_online"));
    }

    /**
     * Created during construction, so its callbacks run on that thread's looper. It receives 103
     * from PayRequest and 101 from AlipayTask.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 101: {
                    handleAlipayResult((String) message.obj);
                }
                break;
                // get the order info
                case 103: {
                    if (message.obj != null) {
                        // arg1 is 77 only for the app channel. Web-channel replies carry just the
                        // reply's url value in obj, which is opened as a page.
                        if (message.arg1 == 77) {
                            if (((JSONObject) message.obj).optString("stat")
                                    .equals("success")) {
                                String params = buildPayParams((JSONObject) message.obj);
                                // The SDK pay call blocks until Alipay returns, so it runs on a
                                // new thread and hands its result back through message 101.
                                Thread payThread = new Thread(
                                        new AlipayTask(params));
                                payThread.start();
                            } else {
                                // Toast error messages
                                showOrderErrorToast(mContext);
                            }
                        } else {
                            // for alipay web to pay
                            openPayWeb((String) message.obj);
                        }
                    } else {
                        // Toast error messages
                        showOrderErrorToast(mContext);
                    }
                }
                // Case 103 falls through to here, which only breaks, so the fall-through has no
                // effect.
                default:
                    break;
            }
            // Returning false lets Handler's own handleMessage run too, which does nothing for a
            // plain Handler.
            return false;
        }

        /**
         * Handle the result message of alipay
         *
         * @param result
         */
        private void handleAlipayResult(String result) {
            // Alipay payment result
            int resultStatus = parseResultStatus(result);
            Result payResult;
            // Nothing is shown when the user cancelled or alipay is updating.
            if (resultStatus == 6001 || resultStatus == 6000) {
                // do nothing
            } else {
                // stateCode is 0 only for 9000. Every other shown status, including the 7020 parse
                // default, is reported as 1.
                int stateCode = resultStatus == 9000 ? 0 : 1;
                payResult = new Result(resultStatus, getResultDesc(resultStatus),
                        "77", outTradeNo, stateCode);
                openResultPage(mContext, payResult, order);
            }
        }
    });

    /**
     * Runs the alipay payment off the main thread and posts its result.
     */
    private class AlipayTask implements Runnable {
        private String orderInfo;

        public AlipayTask(String partnerInfo) {
            orderInfo = partnerInfo;
        }

        @Override
        public void run() {
            // The cast requires mContext to be an Activity, otherwise a ClassCastException is
            // thrown here on the worker thread. The returned string is posted as 101 for
            // handleAlipayResult.
            String result = new AliPay((Activity) mContext, mHandler).pay(orderInfo);
            Message message = mHandler.obtainMessage(101);
            message.obj = result;
            message.sendToTarget();
        }
    }
}
