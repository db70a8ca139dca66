/*
 * Requests a verification code for a phone number and a caller-chosen type; the number also feeds
 * HttpBaseReq, so userId and token are built from it rather than from the stored profile.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 获取验证码
 */
public class GetAuthCodeReq extends HttpBaseReq {
    private String phone;
    private String type;

    public GetAuthCodeReq(Context context, String phone, String type) {
        // Calling setPhone after construction changes only the phone field; userId and token keep
        // the number given here.
        super(context, phone);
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
        // phone and type are inserted between quotes as they are, with null written as empty.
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
