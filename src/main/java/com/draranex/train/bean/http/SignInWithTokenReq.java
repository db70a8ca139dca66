/*
 * Sign-in request carrying phone and loginId plus the common fields. The base class is built for
 * the phone, and the userId is then replaced.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 第三方token登录请求
 */
public class SignInWithTokenReq extends HttpBaseReq {
    private String phone;
    private String loginId;

    public SignInWithTokenReq(Context context, String userId, String phone, String loginId) {
        // The token is built for the phone, but the given userId is what is written as userId.
        super(context, phone);
        // Runs after super, so this value replaces the userId the base constructor wrote.
        this.userId = userId;
        this.phone = phone;
        this.loginId = loginId;
    }

    public String getPhone() {
        return phone;
    }

    public String getLoginId() {
        return loginId;
    }

    @Override
    public String toString() {
        return "{" +
                "\"phone\":\"" + Objects.toString(phone, "") + "\"" +
                ",\"loginId\":\"" + Objects.toString(loginId, "") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
