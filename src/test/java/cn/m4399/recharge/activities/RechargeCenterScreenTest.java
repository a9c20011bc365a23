/*
 * Checks the path from a game's pay call to the recharge screen under Robolectric. It applies a
 * pay config with three channels, starts a payment through RechargeCenter, and checks that the
 * started Intent targets RechargeCenterActivity. The Order read back from a parceled copy of that
 * Intent must carry every passed value and sign as RechargeManager's order does. Finally, the
 * screen built from that Intent must show the sum, subject, player name and the channel names.
 */
package cn.m4399.recharge.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.RechargeCenter;
import cn.m4399.recharge.pay.RechargeManager;

import com.elravik.framework.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeCenterScreenTest {

    @Test
    public void opensWithTheOrderAndListsTheConfiguredChannels() throws Exception {
        Activity game = TestHost.start();
        RechargeCenter center = new RechargeCenter(game);
        new RechargeManager(game).applyPayConfig(new JSONObject("{"
                + "'0': {'sdk_name': '游币', 'sdk_rank': 1, 'sdk_allow_money': '10,20'},"
                + "'77': {'sdk_name': '支付宝', 'sdk_rank': 2, 'sdk_allow_money': '10,50'},"
                + "'710': {'sdk_name': '网银', 'sdk_rank': 3, 'sdk_allow_money': '5,10'}}"));
        center.setGameInfo("示例游戏", "2103");
        center.setGameCurrency("元宝", 10);
        // Pays 10 with an empty subject, so the screen's subject line is expected to be derived
        // from the game currency set above.
        center.pay("token1", "player", "uid1", "1", "mark1", 10, "");

        // Android parcels the intent on its way to the screen and reads it back with the app's loader
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RechargeCenterActivity.class.getName(), started.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the app's loader, getParcelableExtra cannot resolve the Order class stored in
        // the extras.
        delivered.setExtrasClassLoader(Order.class.getClassLoader());

        Order order = delivered.getParcelableExtra("order");
        assertEquals(Arrays.asList("token1", "player", "uid1", "1", "示例游戏", "2103", "mark1", "10", ""),
                Arrays.asList(order.getToken(), order.getUsername(), order.getUid(), order.getServer(),
                        order.getGameName(), order.getGameUnion(), order.getMark(), order.getAmount(),
                        order.getSubject()));
        // Equal signatures show that all seven signed fields survived the parcel round trip
        // unchanged.
        assertEquals(RechargeManager.getOrder().sign(), order.sign());

        RechargeCenterActivity screen = Robolectric.buildActivity(RechargeCenterActivity.class, delivered)
                .setup().get();
        assertEquals("10", text(screen, "sum"));
        // The expected text is 10 paid times the rate 10 set with setGameCurrency, shown as 100 of
        // that currency.
        assertEquals("商品：100元宝", text(screen, "subject"));
        assertEquals("player", text(screen, "game_info"));
        GridView grid = (GridView) screen.findViewById(BaseActivity.getViewId("payment_gridview"));
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh item view for each
            // position.
            names.add(((TextView) adapter.getView(i, null, grid)
                    .findViewById(BaseActivity.getViewId("item_text"))).getText().toString());
        }
        // The expected order matches the channels' sdk_rank values 1, 2 and 3.
        assertEquals(Arrays.asList("游币", "支付宝", "网银"), names);
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(BaseActivity.getViewId(id))).getText().toString();
    }
}
