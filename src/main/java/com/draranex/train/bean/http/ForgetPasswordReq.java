/*
 * Builds a password reset request from a phone, a code and a new password. The phone goes to
 * HttpBaseReq(Context, String), so userId and token refer to that number rather than to a stored
 * profile. The reset fields can still be changed later through setters.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.Objects;

/**
 * 重置密码请求
 */
public class ForgetPasswordReq extends HttpBaseReq {

    private String phone;
    private String code;
    private String newPwd;

    public ForgetPasswordReq(Context context, String phone, String code, String newPwd) {
        // Passing phone to the base constructor sets userId to the same number and signs with
        // account type "0"; setPhone later changes only the body field, never userId or token.
        super(context, phone);
        this.phone = phone;
        this.code = code;
        this.newPwd = newPwd;
    }

    public String getCode() {
        return code;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public String getPhone() {
        return phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Null fields are written as empty strings; the typed values are JSON-escaped.
        return "{" +
                "\"phone\":" + JSONObject.quote(Objects.toString(phone, "")) +
                ",\"code\":" + JSONObject.quote(Objects.toString(code, "")) +
                ",\"newPwd\":" + JSONObject.quote(Objects.toString(newPwd, "")) +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
