package cn.m4399.recharge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.m4399.recharge.activities.PayResultActivity;
import cn.m4399.recharge.activities.PayWebActivity;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.widgets.ToastUtil;

/**
 * Base for each payment channel handler; holds the context and the order being paid, and routes to
 * the web pay or result pages.
 */
public abstract class PayHandler {
    /**
     * Context对象
     */
    public Context mContext;

    /**
     * Order对象
     */
    public Order order;

    public String payTag;

    public PayHandler(Context context) {
        mContext = context;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 订单号错误，显示toast
     * 
     * @param context
     */
    public void showOrderErrorToast(Context context) {
        ToastUtil.showById(context, getStringId("result_order_error"), 2000);
    }

    /**
     * 跳转支付结果页面
     * 
     * @param context
     * @param r
     * @param o
     */
    public static void openResultPage(Context context, final Result r, final Order o) {
        // Records the pay history before leaving, so a successful payment is stored even if the
        // result page never opens.
        PayHandler.notifyPayResult(context, r);
        // The context must be an Activity: after starting the result page it is cast and finished,
        // and any other context type throws ClassCastException.
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtra("result", r);
        intent.putExtra("order", o);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * 支付成功后保存支付记录
     * 
     * @param context
     * @param r
     */
    public static void notifyPayResult(Context context, Result r) {
        // 保存上次支付类型
        if ((r.getCode() == 9000) || (r.getCode() == 9001) || (r.getCode() == 9002)) {
            // Only codes 9000, 9001 and 9002 count as success here; the channel id is stored as the
            // last used pay type and the pay count goes up by one.
            HistoryStore.saveType(context, r.getChannelId());
            HistoryStore.incrementTimes(context);
        }
    }

    /**
     * 跳转网址，打开在线支付
     * 
     * @param url
     */
    public void openPayWeb(String url) {
        Intent intent;
        intent = new Intent(mContext, PayWebActivity.class);
        // Reads order and mContext, so this needs pay to have set order first; otherwise it
        // throws NullPointerException.
        intent.putExtra("pay_type", order.getChannelId());
        intent.putExtra("pay_url", url);
        intent.putExtra("order", order);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    /* 按名称和类型查找资源id */
    public static int getResourceId(String name, String defType) {
        return ResourceHelper.getResourceId(name, defType);
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static String getString(String name) {
        return ResourceHelper.getString(name);
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    /**
     * 根据支付通道的不同，来调用不同的方法的统一接口
     * 
     * @param order
     */
    public abstract void pay(Order order);
}
