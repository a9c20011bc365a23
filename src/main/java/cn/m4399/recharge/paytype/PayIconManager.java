/*
 * Builds the payment-method tiles from a JSON map of channel id to details and keeps the subset to
 * show. The constructor merges channels with equal sdk_rank into one PayIcon and skips ids 79, 80
 * and 82 unless the id equals the device type. It then fills visibleIcons. updateVisibility
 * reassigns every tile's flag from an amount and refilters, so getVisibleIcons reflects the latest
 * call.
 */
package cn.m4399.recharge.paytype;

import android.util.SparseArray;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.AmountUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 支付方式图标列表</br>
 * 按sdk_rank合并同一位置的支付方式，并筛选出可见的图标
 * 
 */
public class PayIconManager {

    public final static String[][] channelTable = {
        { "0", "youbi", "ftnnyb", "0" },
        { "71", "zhifubao", "alipay", "77" },
        { "72", "junka", "j_card", "" },
        { "73", "chongzhika", "recharge_card", "73" },
        { "74", "chongzhika", "recharge_card", "73" },
        { "75", "chongzhika", "recharge_card", "73" },
        { "76", "caifutong", "tenpay", "" },
        { "77", "zhifubao", "alipay", "77" },
        { "79", "duanxinchongzhi", "sms", "79" },
        { "80", "duanxinchongzhi", "sms", "79" },
        { "82", "duanxinchongzhi", "sms", "79" },
        { "222", "yikatong", "ftnnecard", "222" },
        { "710", "wangyin", "ebank", "710" } };

    private SparseArray<PayIcon> allIcons = new SparseArray<PayIcon>();
    private SparseArray<PayIcon> visibleIcons;

    public PayIconManager(JSONObject map) {
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String id = keys.next();

            // Keys must be numeric strings, since Integer.parseInt throws NumberFormatException
            // otherwise. A missing sdk_rank reads as 0, so all such channels merge at rank 0.
            int channel = Integer.parseInt(id);
            JSONObject details = map.optJSONObject(id);
            int rank = details.optInt("sdk_rank");
            if ((channel == 79 || channel == 80 || channel == 82)
                    && (channel != RechargeManager.getDeviceType())) {

                continue;
            }

            // The first channel seen at a rank supplies the tile's name, icon and times; later
            // ones only add their id and allowed amounts.
            if (allIcons.get(rank, null) != null) {

                // Already exist, try to add it into existed card channel.
                allIcons.get(rank).addChannel(channel, details.optString("sdk_allow_money"));
                continue;
            }

            allIcons.put(rank, new PayIcon(channel, details));
        }
        filterVisible();
    }

    public PayIconManager() {

    }

    public void filterVisible() {
        // Copies visible tiles into fresh keys 0, 1, 2 and so on, in ascending rank order. With
        // ranks 3, 5 and 9 where 5 is hidden, key 0 holds rank 3 and key 1 holds rank 9.
        SparseArray<PayIcon> sp = new SparseArray<PayIcon>();
        int index = 0;
        for (int i = 0; i < allIcons.size(); i++) {
            PayIcon payIcon = allIcons.valueAt(i);
            if (payIcon != null && payIcon.visible) {
                sp.put(index++, payIcon);
            }
        }
        visibleIcons = sp;
    }

    /**
     * 更新pay type的支持金额，并更新visibility
     * 
     * @param amount
     * @param amountMatch 为true时，金额被支持金额包含即可见
     */
    public void updateVisibility(String amount, boolean amountMatch) {
        for (int i = 0; i < allIcons.size(); i++) {
            PayIcon icon = allIcons.valueAt(i);
            final boolean equal = AmountUtil.isEqual(amount, icon.allowMoney);
            final boolean contain = AmountUtil.isContained(amount, icon.allowMoney);
            // Each tile's flag is replaced, including a false set by the PayIcon constructor. A
            // match from AmountUtil.isEqual against the merged allowMoney shows the tile.
            // Otherwise amountMatch decides between the isContained result and hiding it.
            if (equal) {
                icon.setVisible(true);
            } else if (amountMatch) {
                icon.setVisible(contain);
            } else {
                icon.setVisible(false);
            }
        }
        filterVisible();
    }

    public SparseArray<PayIcon> getVisibleIcons() {
        return visibleIcons;
    }
}
