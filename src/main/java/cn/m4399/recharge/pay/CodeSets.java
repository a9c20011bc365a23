package cn.m4399.recharge.pay;

import java.util.HashSet;

/**
 * Two groups of integer codes, fixed at class load; codeSet holds the same values as codesArray
 * plus 72.
 */
public class CodeSets {
    public static int[] codesArray = new int[]{
            73, 74, 75
    };

    public static HashSet<Integer> codeSet = new HashSet<Integer>();
    public static HashSet<Integer> otherCodeSet = new HashSet<Integer>();

    static {
        codeSet.add(73);
        codeSet.add(74);
        codeSet.add(75);
        codeSet.add(72);

        otherCodeSet.add(79);
        otherCodeSet.add(82);
        otherCodeSet.add(80);
    }
}
