/*
 * Feeds JSON pay configs to RechargeManager and PayType and checks three things: which SMS channel
 * is kept for the SIM operator, which channels show for an amount with and without excess, and
 * when a shutdown window covers the current time. The channel and pay-method lists are static in
 * RechargeManager and are read after each applyPayConfig or update.
 */
package cn.m4399.recharge.paytype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.ResourceHelper;

import com.elravik.framework.TestHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTypeTest {

    @Test
    public void onlyTheSimOperatorsSmsChannelIsOfferedWithItsTelephone() throws Exception {
        Activity game = TestHost.start();
        ResourceHelper.init(game);
        JSONObject config = new JSONObject("{'0': {'sdk_name': '游币', 'sdk_rank': 1, 'sdk_allow_money': '10'},"
                + "'79': {'sdk_name': '短信', 'sdk_rank': 7, 'sdk_allow_money': '10'},"
                + "'80': {'sdk_name': '短信', 'sdk_rank': 7, 'sdk_allow_money': '10'},"
                + "'82': {'sdk_name': '短信', 'sdk_rank': 7, 'sdk_allow_money': '10'}}");
        // Each row holds a SIM operator code, the SMS channel id it should keep and that channel's
        // telephone layout entry; the empty code keeps no SMS channel.
        String[][] operators = { { "46003", "79", "sdk_telphone_dianxin" },
                { "46001", "80", "sdk_telphone_liantong" }, { "46000", "82", "sdk_telphone_yidong" },
                { "", null, null } };
        for (String[] operator : operators) {
            shadowOf(game.getSystemService(TelephonyManager.class)).setSimOperator(operator[0]);
            // The same config is applied again for every operator, so the channels are rebuilt for
            // each SIM code.
            new RechargeManager(game).applyPayConfig(config);
            for (int sms : new int[] { 79, 80, 82 }) {
                PayType channel = RechargeManager.getChannel(sms);
                if (String.valueOf(sms).equals(operator[1])) {
                    assertEquals(operator[2],
                            game.getResources().getResourceEntryName(channel.payPage.telephoneId));
                } else {
                    // The operator code is the failure message, so a failing row names itself.
                    assertEquals(operator[0], null, channel);
                }
            }
            // Only one "短信" entry shows even though three SMS channels share that name in the
            // config.
            assertEquals(operator[1] == null ? Arrays.asList("游币") : Arrays.asList("游币", "短信"),
                    names(RechargeManager.getPayMethods()));
        }
    }

    @Test
    public void channelsShowForAmountsInTheirSumsOrUpToTheirLargestWhenExcessIsAllowed() throws Exception {
        Activity game = TestHost.start();
        ResourceHelper.init(game);
        new RechargeManager(game).applyPayConfig(new JSONObject(
                "{'0': {'sdk_name': '游币', 'sdk_rank': 1, 'sdk_allow_money': '1,5,10'},"
                + "'72': {'sdk_name': '骏卡', 'sdk_rank': 2, 'sdk_allow_money': '20,50,100'}}"));

        // 10 is one of the coin channel's sums (1, 5, 10) but not one of 骏卡's (20, 50, 100).
        RechargeManager.updatePayMethod("10", false);
        RechargeManager.updateChannel("10", false);
        assertEquals(Arrays.asList("游币"), names(RechargeManager.getPayMethods()));
        assertTrue(RechargeManager.getChannel(0).visible);
        assertFalse(RechargeManager.getChannel(72).visible);

        // 30 is in neither list. With excess, 骏卡's largest sum of 100 covers it, while the coin
        // channel's largest of 10 does not.
        RechargeManager.updatePayMethod("30", true);
        RechargeManager.updateChannel("30", true);
        assertEquals(Arrays.asList("骏卡"), names(RechargeManager.getPayMethods()));
        assertFalse(RechargeManager.getChannel(0).visible);
        assertTrue(RechargeManager.getChannel(72).visible);
    }

    @Test
    public void aChannelIsInItsShutdownWindowOnlyBetweenItsTimes() throws Exception {
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;
        // A window from an hour ago to an hour ahead covers now. Windows wholly in the future or
        // the past do not.
        assertTrue(channel(now - hour, now + hour).isShutDown());
        assertFalse(channel(now + hour, now + 2 * hour).isShutDown());
        assertFalse(channel(now - 2 * hour, now - hour).isShutDown());
        // The server sends empty times for a channel that is never shut down
        assertFalse(new PayType("77", null, new JSONObject("{'starttime': '', 'endtime': ''}")).isShutDown());
    }

    private static PayType channel(long start, long end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times are written in the yyyy-MM-dd HH:mm:ss form that the PayType constructor parses
        // from starttime and endtime.
        return new PayType("77", null, new JSONObject().put("starttime", format.format(new Date(start)))
                .put("endtime", format.format(new Date(end))));
    }

    private static List<String> names(SparseArray<PayIcon> icons) {
        List<String> names = new ArrayList<String>();
        // The names are read in SparseArray index order, which is ascending by channel id.
        for (int i = 0; i < icons.size(); i++) {
            names.add(icons.valueAt(i).name);
        }
        return names;
    }
}
