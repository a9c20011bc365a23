/*
 * Describes one tile in the payment-method list, built from a channel's server JSON. Channels that
 * the list manager places at the same rank share one PayIcon: addChannel adds each later channel's
 * id and appends its allowed amounts, and setGroup recomputes the group from the newest id.
 * Visibility starts true and is set false for ids 79, 80 and 82 when the device type is -1. It is
 * later replaced through setVisible.
 */
package cn.m4399.recharge.paytype;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.ResourceHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 支付方式视图图标</br>
 * 
 */
public class PayIcon {
    /**
     * 图标名称
     */
    public String name;

    /**
     * 显示的位置
     */
    public int rank;

    /**
     * 所有对应的支付方式
     */
    public Set<Integer> channels;

    /**
     * 所属分类
     */
    public int group;

    /**
     * 是否显示
     */
    public boolean visible;

    /**
     * 手续费说明
     */
    public String handMoney;

    /**
     * 支持的金额
     */
    public String allowMoney;

    /**
     * 禁用时间鉴识
     */
    public String shutdown;

    /**
     * 支付方式开始时间
     */
    public String startTime;

    /**
     * 支付方式结束时间
     */
    public String endTime;

    /**
     * 图标的网络url
     */
    public String iconUrl;

    /**
     * 图标的名称
     */
    public String iconName;

    /**
     * 图标的id
     */
    public int iconId;

    public PayIcon() {

    }

    public PayIcon(int id, JSONObject object) {
        name = object.optString("sdk_name");
        rank = object.optInt("sdk_rank");

        // The set starts with the constructor's id and grows through addChannel; isShutDown looks
        // up each id in it.
        channels = new HashSet<Integer>();
        channels.add(id);

        // 默认分配9999.
        group = 9999;
        visible = true;
        // Visible default to true. But hide SMS channels when the device type is -1.
        if ((id == 79 || id == 80 || id == 82)
                && RechargeManager.getDeviceType() == -1) {
            visible = false;
        }

        iconUrl = object.optString("ico_url");
        // Keeps the text after the last slash, so "a/b/c.png" gives "c.png". With no slash,
        // lastIndexOf returns -1 and the whole string is kept.
        int slashIndex = iconUrl.lastIndexOf('/');
        iconName = iconUrl.substring(slashIndex + 1);
        // The drawable id is looked up by one fixed name, not by iconName, so every icon built
        // here gets the same id.
        iconId = ResourceHelper.getDrawableId("m4399_rec_ftnnyb");

        handMoney = object.optString("sdk_hand_money");
        allowMoney = object.optString("sdk_allow_money");

        shutdown = object.optString("shutdown");

        startTime = object.optString("starttime");
        endTime = object.optString("endtime");

        setGroup(id);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addChannel(int id, String allowMoney) {
        // Appends with a comma, so "10,50" plus "100" gives "10,50,100". Duplicate amounts are
        // kept as they are.
        this.allowMoney += "," + allowMoney;
        channels.add(id);
        // The group follows the most recently added id, so merging 73 and then 710 leaves group
        // 710.
        setGroup(id);
    }

    /**
     * True only when every merged channel is in its shutdown window; it throws NullPointerException
     * if a channel id has no PayType in RechargeManager.
     */
    public boolean isShutDown() {
        boolean ret = true;
        for (Integer id : channels) {

            PayType channel = RechargeManager.getChannel(id);

            ret = ret && channel.isShutDown();
        }
        return ret;
    }

    /**
     * Ids 0, 72, 76, 222 and 710 each form their own group. 71 and 77 share 77, 73 to 75 share 73,
     * and 79, 80 and 82 share 82. Any other id gets 9999.
     */
    private void setGroup(int id) {
        switch (id) {
            case 0:
            case 72:
            case 76:
            case 222:
            case 710:
                // 各自独立的group
                group = id;
                break;

            case 71:
            case 77:
                group = 77;
                break;

            case 73:
            case 74:
            case 75:
                group = 73;
                break;

            case 79:
            case 80:
            case 82:
                group = 82;
                break;

            default:
                group = 9999;
        }
    }

    @Override
    public String toString() {
        return "PayIco: [" + name + ", " + rank + ", " + channels.toString() + ", " + group + ", " + visible + ", "
                + handMoney + ", " + allowMoney + ", " + iconName + ", " + iconUrl + ", " + startTime + ", " + endTime
                + ", " + shutdown + "]";
    }

}
