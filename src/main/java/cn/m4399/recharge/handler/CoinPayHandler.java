/*
 * Pays an order from the user's coin balance and looks that balance up. pay stores the order and
 * posts its fields, with pay_type 0 and the order signature, to the exchange endpoint through
 * PayRequest. mHandler turns the reply, message 107 holding a Result, into the result page for the
 * stored order. checkBalance compares a balance string against an amount before paying.
 * YoubiAmountTask fetches the balance in the background, parses it into a number or a negative
 * status code, and stores it with RechargeManager.setAmount.
 */
package cn.m4399.recharge.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.support.SdkLog;
import cn.m4399.recharge.widgets.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 支付渠道为游币进行支付的处理类 </br>
 * 调用sdk_pay_notify.php?ac=exchange接口，参数为sdk_sign、uname、token、uid、pay_money、
 * pay_type、server、game_union、subject、mark
 * 
 */
public class CoinPayHandler extends PayHandler {

    /**
     * Message 107 carries the exchange Result; the result page opens with the order stored by
     * pay, so pay must run before the reply arrives.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 107:
                    Result result = (Result) msg.obj;
                    openResultPage(mContext, result, order);
                    break;
            }
            return false;
        }
    });

    public CoinPayHandler(Context context) {
        super(context);
    }

    @Override
    public void pay(Order order) {

        this.order = order;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", "0");
        params.put("uid", this.order.getUid());
        params.put("uname", this.order.getUsername());
        params.put("game_union", this.order.getGameUnion());
        params.put("server", order.getServer());
        params.put("pay_money", this.order.getAmount());
        params.put("subject", this.order.getSubject());
        params.put("mark", this.order.getMark());
        params.put("token", this.order.getToken());
        params.put("sdk_sign", this.order.sign());

        String url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=exchange";
        new PayRequest(url, params, mContext, mHandler).start();
    }

    /* 比较用户的游币余额和要充值的值 */
    public static boolean checkBalance(Context context, String balance, String payMoney) {
        // Both strings go through Double.parseDouble, so each must be numeric or
        // NumberFormatException is thrown. For balance "30" and payMoney "50" the toast shows and
        // false returns, while equal values such as "50" and "50" pass.
        if (Double.parseDouble(balance) < Double.parseDouble(payMoney)) {
            ToastUtil.showById(context, ResourceHelper.getStringResId("youbi_not_sufficient"), 1000);
            return false;
        }
        return true;
    }

    /* 查询游币余额 */
    public static class YoubiAmountTask extends AsyncTask<String, String, JSONObject> {

        public YoubiAmountTask() {
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Expects at least three params in the order uid, token, game union, read by index in
            // queryAmount. This runs on a worker thread, so the network call in requestAmount
            // stays off the main thread.
            return queryAmount(params);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleResult(response);
        }

        protected JSONObject queryAmount(String... params) {
            return requestAmount(params[0], params[1], params[2]);
        }

        protected void handleResult(JSONObject response) {
            super.onPostExecute(response);
            // Runs on the main thread after doInBackground. parseAmount assigns a value on every
            // branch, so the unboxing into saveBalance gets a number, and every outcome, negative
            // status codes included, is stored.
            saveBalance(parseAmount(response));
        }

        /* 请求服务器查询游币 */
        private JSONObject requestAmount(String uid, String token, String gameUnion) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            params.put("token", token);
            params.put("game_union", gameUnion);

            String url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=amount";
            String retVal = HttpUtil.postForm(url, params);
            return HttpUtil.parseJsonResponse(retVal);
        }

        /* 从服务器返回值中解析游币金额 */
        private Double parseAmount(JSONObject jsonObj) {
            // A null response maps to -1, the same value as stat "error".
            if (jsonObj == null) {
                return -1D;
            }

            Double amount;
            final String stat = jsonObj.optString("stat");
            // Negative results are status codes rather than balances: -2 for "request_unucsual",
            // -1 for "error", and -3 for any other stat. The stat string must match exactly,
            // spelling included.
            if (stat.equals("request_unucsual")) {
                amount = -2D;
            } else if (stat.equals("error")) {
                amount = -1D;
            } else if (stat.equals("success")) {
                JSONObject dataObject = jsonObj.optJSONObject("amount");
                // A success without an amount object counts as a zero balance. With one,
                // u_avallable_amount is parsed as the balance, for example "12.5" gives 12.5.
                if (dataObject == null) {
                    amount = 0D;
                } else {
                    amount = Double.parseDouble(dataObject.optString("u_avallable_amount"));
                }
            } else {
                amount = -3D;
            }
            return amount;
        }

        /* 记录并保存游币金额 */
        private void saveBalance(double amount) {
            SdkLog.d("YoubiImp", amount);
            RechargeManager.setAmount(amount);
        }
    }
}
