/*
 * Immutable pair of a currency name and an integer rate; BankTabActivity multiplies amounts by the
 * rate to build subject text.
 */
package cn.m4399.recharge.pay;

public class PayCurrency {
    private String name;
    private int rate;

    public PayCurrency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "PayCurrency: [" + name + ", " + rate + "]";
    }
}
