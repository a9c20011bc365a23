/*
 * Carries out a payment once the path is chosen, either through a RechargeCenter created from the
 * context or through a WebPayDialog given a parameter map. It also turns result codes into the
 * JSON-like strings that listeners receive. YjPaymentApi creates one in init and calls the pay
 * methods on the UI thread after the config query has decided the path.
 */
package com.sj4399.pay;

import android.content.Context;

import cn.m4399.recharge.mvcenter.RechargeCenter;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.model.GameInfo;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.model.User;
import com.sj4399.pay.wigdet.OnYjPayResultListener;
import com.sj4399.pay.wigdet.WebPayDialog;

import java.util.HashMap;

public class RechargePayProcessor {
    private RechargeCenter rechargeCenter;
    private WebPayDialog webDialog;
    private Context context;

    protected RechargePayProcessor(Context context) {
        this.context = context;
        rechargeCenter = new RechargeCenter(context);
    }

    /**
     * Maps the order and user into the keys for the recharge call. The server key is added only
     * when the value is positive, so 0 or a negative server leaves the key absent.
     */
    private HashMap buildRechargeParams(Order order, User user) {

        HashMap params = new HashMap();
        params.put("token", user.getAccessToken());
        params.put("uname", user.getUserName());
        params.put("uid", user.getUid());
        params.put("je", String.valueOf(order.getAmount()));
        params.put("subject", "");
        if (order.getServer() > 0) {
            params.put("server", String.valueOf(order.getServer()));
        }

        params.put("mark", order.getMark());
        return params;
    }

    private HashMap buildWebParams(Order order, User user) {
        HashMap params = new HashMap();
        params.put("money", String.valueOf(order.getAmount()));
        params.put("appkey", SdkUtils.getAppKey(context));
        // A null user gives an empty userid instead of failing, while the recharge map reads every
        // user field directly.
        params.put("userid", user == null ? "" : user.getUid());
        if (order.getServer() > 0) // 默认为空
            params.put("server", String.valueOf(order.getServer()));
        params.put("mark", order.getMark());
        return params;
    }

    /**
     * Builds the string by plain concatenation, with the message inserted as given. For example,
     * code 10001 and message x give {code:10001,result:"x"}.
     */
    protected String buildResultJson(int code, String message) {
        StringBuffer resultJsonBuffer = new StringBuffer();
        resultJsonBuffer.append("{code:").append(code).append(",")
                .append("result:\"").append(message).append("\"}");
        return resultJsonBuffer.toString();
    }

    protected void release() {
        if (rechargeCenter != null) {
            rechargeCenter.finalize();
        }
    }

    protected void payWithRechargeCenter(Order order, User user,
                                         GameInfo model, final OnYjPayResultListener listener) {
        HashMap params = buildRechargeParams(order, user);
        // Configures the center from the GameInfo of the config query before registering the
        // result adapter and starting the payment.
        rechargeCenter.setGameInfo(model.getGameName(), model.getGameUnion());
        rechargeCenter.setGameCurrency(model.getName(), model.getRate());
        rechargeCenter.setSupportExcess(model.isSupport());
        rechargeCenter
                .setOnPayFinishedListener(new RechargeResultAdapter(this, listener));
        // The server is passed as text even when it is 0, unlike in the parameter maps, and the
        // amount is boxed into a Long.
        rechargeCenter.pay(user.getAccessToken(), user.getUserName(), user
                .getUid(), String.valueOf(order.getServer()), order.getMark(),
                Long.valueOf(order.getAmount()), "");
    }

    protected void payWithWebDialog(Order order, User user,
                                    final OnYjPayResultListener listener) {
        HashMap params = buildWebParams(order, user);
        // The dialog is kept in a field, so a later web payment replaces the reference.
        webDialog = new WebPayDialog(context, params, new PayResultForwarder(this, listener));
        webDialog.show();
    }
}
