/*
 * Sends a card payment order, including the card number and password from the order's two extra
 * fields, to the server through PayRequest. It opens the pay page URL that comes back as message
 * 103, or shows the order error toast when obj is null. checkCardInput is a static pre-check for
 * the two input fields.
 */
package cn.m4399.recharge.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.widgets.ToastUtil;

import java.util.HashMap;

public class CardPayment extends PayHandler {

    public CardPayment(Context context) {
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
        params.put("mark", order.getMark());
        params.put("pay_money", order.getAmount());
        params.put("jelock", String.valueOf(order.getType()));
        params.put("subject", order.getSubject());
        // The card number and its password travel as plain form fields next to the signed order
        // data.
        params.put("kastr", order.getExtraInfo1());
        params.put("kapwd", order.getExtraInfo2());
        params.put("sdk_sign", order.sign());
        new PayRequest("https://pay.example/pay/sdk_pay_notify.php?ac=api", params, mContext, mHandler).start();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // For a card pay_type, PayRequest puts only the reply's url value in obj, which
                // the String cast below relies on.
                case 103: {
                    if (message.obj != null) {
                        // open the returned pay page
                        openPayWeb((String) message.obj);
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
            return false;
        }
    });

    public static boolean checkCardInput(Context context, String card, String pin) {
        boolean result = false;
        // Rejects only empty strings; whitespace passes. A null card or pin throws
        // NullPointerException here.
        if (card.equals("") || pin.equals("")) {
            ToastUtil.show(context,
                    getString("card_error_tips"), 2000);
        } else {
            result = true;
        }
        return result;
    }
}
