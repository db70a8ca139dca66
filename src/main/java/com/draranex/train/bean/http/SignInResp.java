/*
 * Sign-in response whose userId, name, phone and tmsi fields match the values
 * AccountManager.saveUser takes.
 */
package com.draranex.train.bean.http;

import java.util.Objects;

/**
 * token登录返回
 */
public class SignInResp {
    public String userId;
    public String name;
    public String phone;
    public String tmsi;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getTmsi() {
        return tmsi;
    }

    @Override
    public String toString() {
        // Each field is quoted, and null becomes "".
        return "{" +
                "\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"name\":\"" + Objects.toString(name, "") + "\"" +
                ",\"phone\":\"" + Objects.toString(phone, "") + "\"" +
                ",\"tmsi\":\"" + Objects.toString(tmsi, "") + "\"" +
                '}';
    }
}
