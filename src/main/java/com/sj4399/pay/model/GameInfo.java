/*
 * Plain data holder for a game's channel identifier, two name fields, a support flag, an exchange
 * rate and a state, filled through setters with no validation.
 */
package com.sj4399.pay.model;

public class GameInfo {
    private String  gameName;
    private String  gameUnion;
    private boolean support;  //流程是否通畅
    private String  name;     //游戏名称
    private int rate;     //兑换比例
    private int state;    //游戏状态
    /**
     * 游戏联盟渠道标识
     */
    public String getGameUnion() {
        return gameUnion;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public void setSupport(boolean support) {
        this.support = support;
    }

    public String getGameName() {
        return gameName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 判断流程是否通畅
     */
    public boolean isSupport() {
        return support;
    }


    /**
     * 游戏名称
     */
    public String getName() {
        return name;
    }


    /**
     * 兑换比例
     */
    public int getRate() {
        return rate;
    }

    /**
     * 游戏状态
     */
    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // Builds JSON-shaped text with string fields inserted without quotes. For example,
        // gameName X and rate 10 give {"gameName":X,...,"rate":10,...}, and a null field prints as
        // null.
        return "{" +
                "\"gameName\":" + gameName +
                ",\"gameUnion\":" + gameUnion +
                ",\"support\":" + support +
                ",\"name\":" + name +
                ",\"rate\":" + rate +
                ",\"state\":" + state +
                '}';
    }
}
