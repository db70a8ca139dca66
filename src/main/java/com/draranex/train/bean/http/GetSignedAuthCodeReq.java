/*
 * Requests a verification code for a phone and a type while signing with the stored account.
 * Unlike GetAuthCodeReq, it calls HttpBaseReq(Context), so userId and token come from the current
 * profile, and the phone appears only in the body.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * get带签名验证码请求
 */
public class GetSignedAuthCodeReq extends HttpBaseReq {
    private String phone;//手机号
    private String type;

    public GetSignedAuthCodeReq(Context context, String phone, String type) {
        super(context);
        this.phone = phone;
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // A null phone or type is written as an empty string between the quotes.
        return "{" +
                "\"phone\":\"" + Objects.toString(phone, "") + "\"" +
                ",\"type\":\"" + Objects.toString(type, "") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
