/*
 * Keeps the payment channels the app can offer, keyed by channel id, along with a static table of
 * page resources per channel. loadTypes turns a JSON map of channel id to details into PayPage and
 * PayType pairs. It skips ids 79, 80 and 82 unless the id equals the device type from
 * RechargeManager. getPayType looks a channel up, and updateVisibility sets each channel's visible
 * flag from an amount. pageTable is read by the PayPage constructor, which copies the matching
 * row.
 */
package cn.m4399.recharge.paytype;

import android.util.SparseArray;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.support.ResourceHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 支付方式列表</br>
 * 按渠道id保存支付方式及其页面属性
 * 
 */
public class PayTypeManager {

    /**
     * Built once when the class loads, through the two private helpers at the end of the class, so
     * every id is resolved by ResourceHelper at that moment and stays fixed afterwards. Channel
     * ids in column 0 are distinct. A 0 in a column means the channel has no resource of that
     * kind. Rows 73 to 75 differ only in columns 5 to 8, and rows 79, 80 and 82 differ only in the
     * telephone column.
     */
    public final static int[][] pageTable = {
    // Format of table: channel, title, unitResId, selectLayoutId,
    // submitLayoutId, linkId, titleResId, instructionId, iconName, telephoneId
        { 0,
            getStringId("youbi"),
            getStringId("unit_youbi"),
            getLayoutId("m4399_rec_page_youbi_submit"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            0,
            getStringId("sdk_telphone") },
        { 71,
            getStringId("zhifubaocz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_select"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            0,
            getStringId("sdk_telphone") },
        { 72,
            getStringId("junkacz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_single_card_select"),
            getLayoutId("m4399_rec_page_single_card_submit"),
            getStringId("link_junka"),
            getStringId("title_junka"),
            getStringId("ins_junka"),
            getStringId("junka"),
            getStringId("sdk_telphone") },
        { 73,
            getStringId("chongzhikacz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_multi_card_select"),
            getLayoutId("m4399_rec_page_card_submit"),
            getStringId("link_yidongka"),
            getStringId("title_shenzhouxing"),
            getStringId("ins_shenzhouxing"),
            getStringId("yidongka"),
            getStringId("sdk_telphone") },
        { 74,
            getStringId("chongzhikacz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_multi_card_select"),
            getLayoutId("m4399_rec_page_card_submit"),
            getStringId("link_liantongka"),
            getStringId("title_liantong"),
            getStringId("ins_liantong"),
            getStringId("liantongka"),
            getStringId("sdk_telphone") },
        { 75,
            getStringId("chongzhikacz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_multi_card_select"),
            getLayoutId("m4399_rec_page_card_submit"),
            getStringId("link_dianxinka"),
            getStringId("title_dianxin"),
            getStringId("ins_dianxin"),
            getStringId("dianxinka"),
            getStringId("sdk_telphone") },
        { 76,
            getStringId("caifutongcz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_select"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            0,
            getStringId("sdk_telphone") },
        { 77,
            getStringId("zhifubaocz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_select"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            0,
            getStringId("sdk_telphone") },
        { 79,
            getStringId("duanxinchongzhi"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_duanxin"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            getStringId("duanxinchongzhi"),
            getStringId("sdk_telphone_dianxin") },
        { 80,
            getStringId("duanxinchongzhi"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_duanxin"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            getStringId("duanxinchongzhi"),
            getStringId("sdk_telphone_liantong") },
        { 82,
            getStringId("duanxinchongzhi"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_duanxin"),
            getLayoutId("m4399_rec_page_submit"),
            0,
            0,
            0,
            getStringId("duanxinchongzhi"),
            getStringId("sdk_telphone_yidong") },
        { 222,
            getStringId("yikatongcz"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_single_card_select"),
            getLayoutId("m4399_rec_page_single_card_submit"),
            getStringId("link_yikatong"),
            getStringId("title_yikatong"),
            getStringId("ins_yikatong"),
            getStringId("yikatong"),
            getStringId("sdk_telphone") },
        { 710,
            getStringId("wangyinchongzhi"),
            getStringId("unit"),
            getLayoutId("m4399_rec_page_select"),
            getLayoutId("m4399_rec_page_wangyin_bank"),
            0,
            0,
            0,
            0,
            getStringId("sdk_telphone") } };

    /**
     * Keyed by channel id. SparseArray keeps keys in ascending order, so updateVisibility walks
     * the channels from the lowest id.
     */
    private SparseArray<PayType> payTypes = new SparseArray<PayType>();

    public void loadTypes(JSONObject map) {
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            final String idKey = keys.next();
            // Numeric keys are required: Integer.parseInt throws NumberFormatException on any
            // other key and stops the load partway, leaving the channels already put in place.
            int channel = Integer.parseInt(idKey);
            JSONObject details = map.optJSONObject(idKey);
            if (channel == 79 || channel == 80
                    || channel == 82) {
                // Of the three ids, only the one equal to the device type is kept. With device
                // type -1 or any other value, none of them load.
                if (channel != RechargeManager.getDeviceType()) {
                    continue;
                }
            }
            PayPage page = new PayPage(channel, details);
            PayType type = new PayType(idKey, page, details);
            // A later call with the same id replaces the earlier entry. Channels missing from a
            // later map remain from the earlier call, because nothing is cleared.
            payTypes.put(channel, type);
        }
    }

    public PayType getPayType(int channel) {
        // Returns null for an id that was never loaded or was skipped in loadTypes.
        return payTypes.get(channel);
    }

    /**
     * 更新pay type的可见性：金额在支持金额中，或允许大额充值且不超过最大支持金额
     * 
     * @param money
     * @param supportLargeRecharge
     */
    public void updateVisibility(String money, boolean supportLargeRecharge) {
        for (int i = 0; i < payTypes.size(); i++) {
            PayType payType = payTypes.valueAt(i);
            if (payType == null) {
                continue;
            }
            boolean visible = false;
            // Reads the page's allowMoney for this single channel, not the merged list that
            // PayIcon builds.
            final String allowCost = payType.payPage.allowMoney;
            final boolean equal = AmountUtil.isEqual(money, allowCost);
            if (equal) {

                visible = true;
            } else if (supportLargeRecharge) {

                // top is the maximum only when the server lists amounts in ascending order.
                // Example: allowCost "10,50,100" and money "80" are not equal, so with large
                // recharge allowed top is 100 and 100 >= 80 makes the channel visible; money "200"
                // hides it.
                String[] amounts = allowCost.split(",");
                // The largest one is the last one.
                final double top = Double.parseDouble(amounts[amounts.length - 1]);

                visible = top >= Double.parseDouble(money);
            }
            // Without a match and without large recharge the flag is false, so each call resets
            // every channel's visibility.
            payType.setVisible(visible);
        }
    }

    /**
     * Static helpers are required because pageTable is a static field, initialised before any
     * instance exists.
     */
    private static int getStringId(String name) {
        return ResourceHelper.getStringResId(name);
    }

    private static int getLayoutId(String name) {
        return ResourceHelper.getLayoutId(name);
    }
}
