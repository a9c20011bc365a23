/*
 * Pays an order through channel 710 in one of two ways, picked by pay from the order's third extra
 * field. With no value there, it hands the order to BankTabActivity and closes the current
 * activity. With a value, it posts the order fields and signature through PayRequest, and mHandler
 * receives the reply as message 103. That message opens the payment web page for a returned URL,
 * or shows the order-error toast when none came back. pay stores the order before either branch
 * because openPayWeb reads it.
 */
package cn.m4399.recharge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.m4399.recharge.activities.BankTabActivity;
import cn.m4399.recharge.mvcenter.Order;

import java.util.HashMap;

/**
 * 处理银行卡直接跳转网页支付的handler
 * 
 */
public class BankPayHandler extends PayHandler {
    /**
     * Only message 103 is acted on and other codes fall through; returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 103:
                    if (msg.obj != null) {
                        String payUrl = (String) msg.obj;
                        openPayWeb(payUrl);
                    } else {
                        showOrderErrorToast(mContext);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 跳转银行列表界面
     * 
     * @param context
     * @param order
     */
    private void openBankTab(Context context, Order order) {
        // The context is later cast to Activity so it can be finished after the launch, so it must
        // be an Activity or the cast throws ClassCastException. dId is fixed at 710, the same
        // value sent as pay_type in submitBankOrder.
        Intent intent;
        intent = new Intent(context, BankTabActivity.class);
        intent.putExtra("dId", 710);
        intent.putExtra("order", order);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * 提交网银充值订单
     * 
     * @param order
     */
    private void submitBankOrder(Order order) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", "710");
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
        // pay_bank reads the same extra field that pay checked, and this method is only reached
        // from the else branch of pay, so the value here is non-empty.
        params.put("pay_bank", order.getExtraInfo3());
        params.put("sdk_sign", order.sign());

        String url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=api";
        new PayRequest(url, params, mContext, mHandler).start();
    }

    public BankPayHandler(Context context) {
        super(context);
    }

    @Override
    public void pay(Order order) {
        // Stored before branching because both paths hand this order on: openBankTab puts it in
        // the intent, and openPayWeb reads the field when message 103 arrives.
        this.order = order;
        // extra3为空时跳转选择银行的界面，否则直接提交订单
        String extra3 = order.getExtraInfo3();
        if ((extra3 == null) || (extra3.length() == 0)) {

            openBankTab(mContext, order);
        } else {

            submitBankOrder(order);
        }
    }
}
