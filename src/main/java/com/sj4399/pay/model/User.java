/*
 * A logged-in user's id, names, token and token expiry, kept as a serializable bean with plain
 * getters and setters and no checks on any value.
 */
package com.sj4399.pay.model;

import java.io.Serializable;

/**
 * 登录用户，保存在本地（Prefs 与 SDcard）
 */
public class User implements Serializable {
    /**
     * Fixed at 1 so that previously serialized bytes still deserialize after recompiling; changing
     * it makes reading any earlier stored User fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    private String userName;
    private String nickName;
    private long   expiredAt;   //token过期时间，单位秒
    private String accessToken;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * token过期时间，单位秒
     */
    public long getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(long expiredAt) {
        this.expiredAt = expiredAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
