/*
 * Handles carrier-billing payments after the server order call answers with message 103. Channel
 * 82 hands the order to the Huafubao SDK, while channels 79 and 80 send an SMS to the number the
 * server returns. A broadcast receiver reports the SMS send status as 114: a failed send opens the
 * result page, and a sent one starts pollTask on the timer, which queries the order and posts 115.
 * checkOrderResult shows the result page when the order has a final state; otherwise the timer
 * activity takes over. order and porderNum are shared by the handler, the receiver and the poll
 * task, so pay must run first.
 */
package cn.m4399.recharge.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.Toast;

import cn.m4399.recharge.activities.DXTimerActivity;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.widgets.MyProgressDialog;

import com.umpay.huafubao.Huafubao;
import com.umpay.huafubao.HuafubaoListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UmpayPayment extends PayHandler implements HuafubaoListener {

    /**
     * The same action string names the PendingIntent's broadcast and the receiver's filter, which
     * is how the send status reaches sentReceiver.
     */
    private String sentAction = "SENT_SMS_ACTION";
    private PendingIntent sentIntent;
    private BroadcastReceiver sentReceiver;
    private SmsManager smsManager;
    /**
     * Created only in showRechargingAndSendSms; the SMS paths that hide it depend on that method
     * having run first.
     */
    private MyProgressDialog progressDialog;
    /**
     * Server order number for the current payment, taken from the reply's order field. It is used
     * for polling, result pages and the timer activity.
     */
    private String porderNum;

    public UmpayPayment(Context context) {
        super(context);
    }

    @Override
    public void pay(Order order) {
        this.order = order;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", order.getChannelId());
        params.put("token", order.getToken());
        params.put("uid", order.getUid());
        params.put("uname", order.getUsername());
        params.put("server", order.getServer());
        params.put("game_name", order.getGameName());
        params.put("game_union", order.getGameUnion());
        params.put("subject", order.getSubject());
        params.put("mark", order.getMark());
        params.put("pay_money", order.getAmount());
        params.put("jelock", String.valueOf(order.getType()));
        params.put("sdk_sign", order.sign());
        new PayRequest("https://pay.example/pay/sdk_pay_notify.php?ac=api", params, mContext, mHandler).start();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 103: {
                    // The cast relies on PayRequest passing the whole reply object for pay types
                    // 82, 79 and 80.
                    JSONObject dataObject = (JSONObject) message.obj;

                    if (dataObject != null
                            && dataObject.optString("stat").equals("success")) {
                        String channelId = order.getChannelId();

                        // A success reply for any other channel id does nothing here.
                        if (channelId.equals("82")) {
                            // start huafubao library
                            startHuafubao(order, dataObject);
                        } else if (channelId.equals("79")
                                || channelId.equals("80")) {
                            porderNum = dataObject.optString("order");
                            showRechargingAndSendSms(order, dataObject);
                        }
                    } else {
                        // Toast error msg
                        timer.cancel();
                        showOrderErrorToast(mContext);
                    }
                }
                break;
                case 114: {
                    unregisterSentReceiver();
                    // The code is 9000 for a sent SMS, 7004 for the three listed send errors, and
                    // 0 for any other result code; 0 also goes on to polling.
                    Result sentResult = (Result) message.obj;
                    // an SMS the phone could not send ends the payment; a sent one is polled for
                    if (sentResult.getCode() == 7004) {
                        progressDialog.hideDialog();
                        timer.cancel();
                        openResultPage(mContext, sentResult, order);
                    } else {
                        // Waits 3 seconds before the first query and repeats every 3 seconds. The
                        // first 115 cancels the timer, so the outcome rests on that one query.
                        timer.schedule(pollTask, 3000L, 3000L);
                    }
                }
                break;
                case 115: {
                    // Any poll reply stops polling and hides the progress dialog, whether or not
                    // the order is finished.
                    progressDialog.hideDialog();
                    timer.cancel();
                    boolean isHandleSuccess = checkOrderResult((JSONObject) message.obj);
                    // the order is not finished yet, keep checking it on the timer page
                    if (!isHandleSuccess) {
                        startTimerActivity(mContext, order, porderNum);
                    }
                }
                break;
            }
            return false;
        }

        /**
         * 使用消息回调，检测是否完成。
         *
         * @return true：处理完成，false：未完成。
         */
        private boolean checkOrderResult(JSONObject jo) {
            boolean ret = false;

            // A missing or unparsable poll reply counts as unfinished, which leads to the timer
            // activity.
            if (jo == null) {
                return ret;
            }

            // Only upstat 1 produces a result page. Then order_stat 1 with stat success gives
            // 9000, and anything else gives 4006.
            if (jo.optInt("upstat") == 1) {
                String successCode = "1";

                int result = jo.optString("order_stat").equals(
                        successCode)
                        && jo.optString("stat").equals(
                        "success") ? 9000
                        : 4006;
                // Uses the stored order's channel, porderNum and the generic text for the code.
                Result payResult = new Result(result, Result.messageForCode(
                        mContext, result), order.getChannelId(), porderNum,
                        0);
                openResultPage(mContext, payResult, order);
                ret = true;
            }

            return ret;
        }
    });
    /**
     * Runs on the Timer's background thread, so it only fetches and parses, then hands the JSON to
     * mHandler as 115 for the UI work. The URL uses porderNum as it is when the task runs.
     */
    private TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            String url = "http://pay.example/pay/sdk_pay_notify.php?ac=display&porder=" + porderNum;
            String orderResponse = HttpUtil.httpGet(url);
            JSONObject jo = HttpUtil.parseJsonResponse(orderResponse);

            Message message = mHandler.obtainMessage(115);
            message.obj = jo;
            message.sendToTarget();
        }
    };
    /**
     * A java.util.Timer accepts no tasks after cancel, and a TimerTask can be scheduled only once,
     * so each handler can poll for one payment.
     */
    private Timer timer = new Timer();

    private void startHuafubao(Order order, JSONObject jo) {
        // The cast requires mContext to be an Activity. This object is passed as the listener, so
        // SDK errors arrive in onError.
        Huafubao huafubao = new Huafubao((Activity) mContext, this);

        Map<String, String> map = new HashMap<String, String>();
        map.put("merId", jo.optString("merid"));
        map.put("goodsId", jo.optString("goodsid"));
        map.put("orderId", jo.optString("order"));
        map.put("merDate", jo.optString("merdate"));
        // money is read as a long, so a fractional value is truncated and a missing one gives 0.
        map.put("amount", String.valueOf(jo.optLong("money")));
        map.put("merPriv", jo.optString("merpriv"));
        map.put("expand", jo.optString("expand"));
        map.put("goodsInf", jo.optString("goodsinf"));

        porderNum = jo.optString("order");
        timer.cancel();
        // the pages read the order number back as payTag when the result (5554) arrives
        payTag = porderNum;
        // needolcheck is false when the reply lacks it.
        huafubao.setRequest(map, jo.optBoolean("needolcheck"));
    }

    /**
     * show progress bar and send sms to recharge
     */
    private void showRechargingAndSendSms(Order order, JSONObject jsonObject) {
        // Message text and destination both come from the server reply. An empty destination makes
        // sendTextMessage throw, which the catch in sendSms handles.
        String message = jsonObject.optString("order_msg");
        String destAddress = jsonObject.optString("phone_num");
        progressDialog = MyProgressDialog.create(mContext, getString("on_recharging"));
        progressDialog.showDialog();
        sendSms(message, destAddress);
    }

    public void sendSms(String message, String destAddress) {
        // The receiver is registered before sending so the status broadcast has somewhere to go.
        registerSentReceiver();

        smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(destAddress, null, message,
                    sentIntent, null);
        } catch (Exception e) {
            // When the send call itself throws, the receiver is removed, the dialog hidden and the
            // timer cancelled here, and a failure toast is shown.
            unregisterSentReceiver();
            progressDialog.hideDialog();
            timer.cancel();
            e.printStackTrace();
            Toast.makeText(mContext,
                    getString("result_send_sms_failed"), Toast.LENGTH_SHORT).show();
        }
    }

    private void registerSentReceiver() {
        Intent sendIntent = new Intent(sentAction);
        // Request code 0 with an equal intent yields the same PendingIntent each time. The status
        // arrives as the broadcast's result code, read with getResultCode.
        sentIntent = PendingIntent.getBroadcast(mContext, 0,
                sendIntent, PendingIntent.FLAG_IMMUTABLE);
        // 发送短信监听
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Result result = null;
                String msg = null;
                int code = 0;
                // Result codes other than the four listed leave code 0 and a null message.
                int resultCode = getResultCode();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        code = 9000;
                        msg = getString("sms_already_sent");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        code = 7004;
                        msg = getString("sms_error_radio_off");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        code = 7004;
                        msg = getString("sms_error_generic");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        code = 7004;
                        msg = getString("sms_error_pdu");
                        break;
                }
                result = new Result(code, msg, order.getChannelId(), porderNum,
                        0);
                Message message = mHandler.obtainMessage(114);
                message.obj = result;
                message.sendToTarget();
            }
        };

        IntentFilter intentFilter = new IntentFilter(sentAction);
        // On API 33 and later, the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(sentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(sentReceiver, intentFilter);
        }
    }

    private void unregisterSentReceiver() {
        // Does nothing if no receiver was ever registered.
        if (sentReceiver != null) {
            mContext.unregisterReceiver(sentReceiver);
        }
    }

    /*------------------------------
     * 处理sdk回调消息的代码
     ------------------------------*/
    @Override
    public boolean onError(int errorCode, String msg) {
        boolean isShow = true;
        // The outcome follows from fall-through: codes 5, 6 and 7 keep true and show the alert,
        // while 1, 2, 4 and every other code end up false.
        switch (errorCode) {
            case 1:
                isShow = false;
            case 2:
                isShow = false;
            case 5:
            case 6:
            case 7:
                break;
            case 4:
                isShow = false;
            default:
                isShow = false;
        }

        if (isShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getString("pay_hint")).setMessage(msg)
                    .setPositiveButton(getString("ok"), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // True exactly when the alert was shown.
        return isShow;
    }

    public static void startTimerActivity(Context context, Order order,
                                          String porderNum) {
        Intent intent = new Intent(context, DXTimerActivity.class);
        // putExtra accepts the order only because Order is Parcelable or Serializable.
        intent.putExtra("order", order);
        intent.putExtra("porder_num", porderNum);
        // The finish call after this requires an Activity context, so the current screen closes
        // once the timer activity is started.
        context.startActivity(intent);

        ((Activity) context).finish();
    }
}
