package cn.m4399.recharge.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Amount checks against a channel's allowed sums ("sdk_allow_money": comma separated sums, a
 * "min-max" piece allowing every sum between), and the device facts the channel choice needs.
 */
public class AmountUtil {
    /**
     * The SMS channel of the SIM's operator: 79 telecom, 80 unicom, 82 mobile, -1 for any other or
     * no SIM.
     */
    public static int getDeviceType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        if (operator == null) {
            return -1;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return 79;
        } else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
            return 80;
        } else if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")
                || operator.equals("46008")) {
            return 82;
        }
        return -1;
    }

    /**
     * The concrete SMS channel behind the SMS icon, or -1 when the device has none.
     */
    public static int resolveChannel(Context context) {
        return getDeviceType(context);
    }

    /**
     * True when the alipay client is installed.
     */
    public static boolean isAlipayInstalled(Context context) {
        try {
            // getPackageInfo throws when the package is not installed, which gives the false
            // answer.
            context.getPackageManager().getPackageInfo("com.alipay.android.app", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the alipay client should be used instead of alipay web, that is when it is
     * installed.
     */
    public static boolean preferAlternateChannel(Context context) {
        return isAlipayInstalled(context);
    }

    /**
     * True when the amount is one of the allowed sums or lies in one of their ranges.
     */
    public static boolean isEqual(String amount, String allowMoney) {
        // A non-numeric amount throws NumberFormatException; it is not caught.
        double value = Double.parseDouble(amount);
        for (String piece : allowMoney.split(",")) {
            // "10" gives a single bound used as both low and high; "5-20" gives 5 to 20. With
            // "10,5-20", the amount 15 is allowed.
            String[] range = piece.split("-");
            // An empty piece, as in "10,,20", is skipped.
            if (range[0].length() != 0 && value >= Double.parseDouble(range[0])
                    && value <= Double.parseDouble(range[range.length - 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the amount does not pass the largest allowed sum, so a sum at least as large can
     * be paid.
     */
    public static boolean isContained(String amount, String allowMoney) {
        double max = -1;
        // Range bounds count as sums too: "10,50-100" gives a max of 100. With no sums the max
        // stays -1, so no non-negative amount passes.
        for (String piece : allowMoney.split(",|-")) {
            if (piece.length() != 0) {
                max = Math.max(max, Double.parseDouble(piece));
            }
        }
        return Double.parseDouble(amount) <= max;
    }

    public static boolean isAllowedAmount(String amount, String allowMoney) {
        return isEqual(amount, allowMoney);
    }

    public static boolean isAmountAllowed(String amount, String allowMoney) {
        return isEqual(amount, allowMoney);
    }

    public static boolean isFixedSum(String amount, String allowMoney) {
        return isEqual(amount, allowMoney);
    }

    /**
     * The index of the first sum not below the amount (the amount itself when listed, the sums
     * being ascending); the last index when every sum is below it.
     */
    public static int indexOfAmount(String amount, String[] sums) {
        // With sums {"10", "50", "100"}, amount "30" gives 1 and "200" gives 2; an empty array
        // gives -1.
        double value = Double.parseDouble(amount);
        for (int i = 0; i < sums.length; i++) {
            if (Double.parseDouble(sums[i]) >= value) {
                return i;
            }
        }
        return sums.length - 1;
    }

    /**
     * The text between the first open and the next close, both regular expressions; null when
     * absent.
     */
    public static String substringBetween(String text, String open, String close) {
        // open and close are regular expressions, so a literal '.' or '(' must be escaped; the
        // lazy group takes the shortest text.
        Matcher matcher = Pattern.compile(open + "(.*?)" + close).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
