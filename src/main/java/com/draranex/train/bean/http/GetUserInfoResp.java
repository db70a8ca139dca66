/*
 * Plain holder for user info in a response: login platform, user name and dial way, all strings
 * with public fields and matching accessors; it defines no toString of its own.
 */
package com.draranex.train.bean.http;

/**
 * get用户信息返回
 */
public class GetUserInfoResp {

    public String loginPlatform;
    public String userName;// 用户名
    public String dialWay;//拨打方式

    public String getDialWay() {
        return dialWay;
    }

    public String getLoginPlatform() {
        return loginPlatform;
    }

    public String getUserName() {
        return userName;
    }

    public void setDialWay(String dialWay) {
        this.dialWay = dialWay;
    }

    public void setLoginPlatform(String loginPlatform) {
        this.loginPlatform = loginPlatform;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
