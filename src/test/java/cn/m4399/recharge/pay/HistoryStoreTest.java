/*
 * Checks HistoryStore on the Robolectric application: first the defaults before any write, then
 * that the saved type, the counter incremented twice, the excess flag and the JSON config all read
 * back.
 */
package cn.m4399.recharge.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    @Test
    public void storedValuesComeBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, HistoryStore.getTimes(context));
        // 9999 is the type returned when nothing has been saved.
        assertEquals(9999, HistoryStore.getType(context));

        HistoryStore.saveType(context, "77");
        HistoryStore.incrementTimes(context);
        HistoryStore.incrementTimes(context);
        HistoryStore.saveSupportExcess(context, true);
        HistoryStore.saveRecConfig(context, "{\"0\":{\"sdk_name\":\"游币\",\"sdk_allow_money\":\"1,5,10\"}}");

        // The type is saved as the string "77" and read back as the int 77.
        assertEquals(77, HistoryStore.getType(context));
        assertEquals(2, HistoryStore.getTimes(context));
        assertTrue(HistoryStore.isSupportExcess(context));
        assertEquals("游币", HistoryStore.getRecConfig(context).getJSONObject("0").getString("sdk_name"));
    }
}
