/*
 * Holds a phone number and ICCID for a registration check; the phone is also handed to
 * HttpBaseReq, so userId and token are built for that number.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 验证手机号注册
 */
public class CheckPhoneReq extends HttpBaseReq {
    private String phone;
    private String iccid;

    public CheckPhoneReq(Context context, String phone, String iccid) {
        super(context, phone);
        this.phone = phone;
        this.iccid = iccid;
    }

    public String getIccid() {
        return iccid;
    }

    public String getPhone() {
        return phone;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Only phone and iccid are written; unlike the other requests here, the inherited token,
        // timestamp and userId are left out of the body.
        return "{" +
                "\"phone\":\"" + Objects.toString(phone, "") + "\"" +
                ",\"iccid\":\"" + Objects.toString(iccid, "") + "\"" +
                '}';
    }
}
