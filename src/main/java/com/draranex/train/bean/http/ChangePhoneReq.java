/*
 * Carries a phone-number change: the new number, code and password are set in the constructor or
 * through setters. HttpBaseReq(Context) derives the common token, timestamp and userId from the
 * current account profile. toString renders everything as one JSON object for the request body.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.Objects;

/**
 * 修改手机号码请求
 */
public class ChangePhoneReq extends HttpBaseReq {
    private String newPhone;
    private String code;
    private String pwd;

    /**
     * The base constructor runs first, so token and timestamp are fixed here and come from the
     * timestamp and the account, not from these values; later setter calls change only the three
     * body fields.
     */
    public ChangePhoneReq(Context context, String newPhone, String code, String pwd) {
        super(context);
        this.newPhone = newPhone;
        this.code = code;
        this.pwd = pwd;
    }

    public String getCode() {
        return code;
    }

    public String getNewPhone() {
        return newPhone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewPhone(String newPhone) {
        this.newPhone = newPhone;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    @Override
    public String toString() {
        // Null fields are written as empty strings; the typed values are JSON-escaped.
        return "{" + "\"newPhone\":" + JSONObject.quote(Objects.toString(newPhone, ""))
                + ",\"code\":" + JSONObject.quote(Objects.toString(code, ""))
                + ",\"pwd\":" + JSONObject.quote(Objects.toString(pwd, ""))
                + ",\"token\":\"" + Objects.toString(token, "") + "\""
                + ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\""
                + ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\""
                + ",\"userId\":\"" + Objects.toString(userId, "") + "\""
                + ",\"packageName\":\"" + Objects.toString(packageName, "") + "\""
                + '}';
    }
}
