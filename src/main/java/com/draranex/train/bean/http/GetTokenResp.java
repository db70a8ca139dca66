/*
 * Response with public userId, phone, loginId and type fields, getters and a JSON-style toString.
 */
package com.draranex.train.bean.http;

import java.util.Objects;

/**
 * 获取第三方登录token返回
 */
public class GetTokenResp {
    public String userId;
    public String phone;
    public String loginId;
    public String type;

    public String getUserId() {
        return userId;
    }

    public String getPhone() {
        return phone;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Each field is quoted, and null becomes "".
        return "{" +
                "\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"phone\":\"" + Objects.toString(phone, "") + "\"" +
                ",\"loginId\":\"" + Objects.toString(loginId, "") + "\"" +
                ",\"type\":\"" + Objects.toString(type, "") + "\"" +
                '}';
    }
}
