/*
 * Builds a URL lookup request for a phone number. The number is passed to HttpBaseReq, so userId
 * and token are derived from it, and toString writes it ahead of the common fields.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 获取URL请求
 */
public class GetUrlReq extends HttpBaseReq {

    private String phoneNumber;// 手机号码

    /** 获取URL请求 */
    public GetUrlReq(Context context, String phoneNumber) {
        // setPhoneNumber later updates only the body field; userId and token keep the number given
        // to this constructor.
        super(context, phoneNumber);
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "{" +
                "\"phoneNumber\":\"" + Objects.toString(phoneNumber, "") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
