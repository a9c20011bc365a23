/*
 * Holds one payment channel: its id, server settings, page settings and the PayHandler that runs
 * its payment. The constructor parses the id from the key string and fills the fields from JSON.
 * createHandler must be called afterwards to choose the handler class by id; handler stays null
 * for ids it does not list. isShutDown is what PayIcon.isShutDown combines across merged channels.
 */
package cn.m4399.recharge.paytype;

import android.content.Context;

import cn.m4399.recharge.handler.AlipayPayment;
import cn.m4399.recharge.handler.BankPayHandler;
import cn.m4399.recharge.handler.CardPayment;
import cn.m4399.recharge.handler.CoinPayHandler;
import cn.m4399.recharge.handler.PayHandler;
import cn.m4399.recharge.handler.ServerPayment;
import cn.m4399.recharge.handler.UmpayPayment;
import cn.m4399.recharge.support.DateUtil;

import org.json.JSONObject;

/**
 * 支付类型属性父类</br>
 * 除通用属性外还包含文件资源ID、布局ID、支持的金额描述、支持的金额、相关支持内容</p>
 * 
 */
public class PayType {

    /**
     * id
     */
    public int typeId;

    /** Type key: id的字符串形式 */
    public String typeKey;

    /**
     * 是否可见
     */
    public boolean visible;

    /**
     * 提示内容
     */
    public double tip;

    /**
     * 类型
     */
    public int sdkPayType;

    /**
     * 状态
     */
    public int stat;

    /* sdk名称 */
    public String sdkName;

    /**
     * 页面属性
     */
    public PayPage payPage;

    /**
     * 可用开始时间
     */
    public String startTime;

    /**
     * 可用结束时间
     */
    public String endTime;

    /**
     * 支付实体类
     */
    public PayHandler handler;

    public PayType() {
    }

    public PayType(String payId, PayPage page, JSONObject object) {
        typeKey = payId;
        // The key must be a numeric string or Integer.parseInt throws NumberFormatException;
        // typeKey keeps the original text.
        typeId = Integer.parseInt(payId);
        sdkName = object.optString("sdk_name");
        payPage = page;
        visible = true;
        // optDouble yields NaN when tip is missing, while the int fields fall back to 0.
        tip = object.optDouble("tip");
        sdkPayType = object.optInt("sdk_pay_type");
        stat = object.optInt("stat");
        startTime = object.optString("starttime");
        endTime = object.optString("endtime");
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 查看是否是在关闭时间内
     * 
     * @return
     */
    public boolean isShutDown() {
        // The answer comes wholly from DateUtil.inTimeRange applied to the two JSON time strings.
        return DateUtil.inTimeRange(startTime, endTime);
    }

    /**
     * Create handler for each pay type.
     * */
    public void createHandler(Context cxt) {
        // Several ids share one handler class: 72 to 75, 169 and 222 use CardPayment, 71 and 77
        // share one class, and 79, 80 and 82 share another. A second call replaces the handler
        // with a new instance.
        switch (typeId) {
            case 0:
                // 游币支付
                handler = new CoinPayHandler(cxt);
                break;

            case 71:
            case 77:
                // 支付宝
                handler = new AlipayPayment(cxt);
                break;

            case 72:
            case 73:
            case 74:
            case 75:
            case 169:
            case 222:
                // 卡类支付
                handler = new CardPayment(cxt);
                break;

            case 76:
                // 财付通
                handler = new ServerPayment(cxt);
                break;

            case 79:
            case 80:
            case 82:
                // 短信支付
                handler = new UmpayPayment(cxt);
                break;

            case 710:
                // 网银支付
                handler = new BankPayHandler(cxt);
                break;

            default:
                break;
        }
    }

    @Override
    public String toString() {
        // payPage is dereferenced, so this needs a PayType built by the three-argument constructor
        // with a non-null page.
        return "PayType: [" + typeId + ", " + typeKey + ", " + visible + ", " + tip + ", " + sdkPayType + ", " + stat
                + ", " + payPage.toString() + "]";
    }
}
