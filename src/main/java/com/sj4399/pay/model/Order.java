/*
 * A recharge order's amount, mark and server number; server has no setter, so it stays 0 as
 * created.
 */
package com.sj4399.pay.model;

/**
 * 充值订单
 */
public class Order {
    private int    amount;   //充值金额
    private String mark;     //订单标识，由数字与字母组成
    private int    server;   //服务器编号，不大于0时不发送

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getServer() {
        return server;
    }
}
