/*
 * Pairs a numeric id with the text shown for it in the spinner list.
 */
package cn.m4399.recharge.widgets;

public class SpinnerItem
{
    public SpinnerItem(int id, String text)
    {
        this.id = id;
        this.text = text;
    }
    
    public int id;
    public String text;
}
