package cn.m4399.recharge.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * True when now lies between the server's start and end times, given as "yyyy-MM-dd HH:mm:ss".
     * An empty or unreadable time means the range never holds.
     */
    public static boolean inTimeRange(String start, String end) {
        // A new format on each call, as SimpleDateFormat must not be shared across threads; times
        // are read in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date now = new Date();
            // Both ends count as inside the range.
            return !now.before(format.parse(start)) && !now.after(format.parse(end));
        } catch (Exception e) {
            return false;
        }
    }
}
