package cn.m4399.recharge.pay;

import java.util.HashSet;

/**
 * Two groups of integer codes, fixed at class load; cardChannels holds the same values as
 * phoneCardChannels plus 72.
 */
public class CodeSets {
    public static int[] phoneCardChannels = new int[]{
            73, 74, 75
    };

    public static HashSet<Integer> cardChannels = new HashSet<Integer>();
    public static HashSet<Integer> smsChannels = new HashSet<Integer>();

    static {
        cardChannels.add(73);
        cardChannels.add(74);
        cardChannels.add(75);
        cardChannels.add(72);

        smsChannels.add(79);
        smsChannels.add(82);
        smsChannels.add(80);
    }
}
