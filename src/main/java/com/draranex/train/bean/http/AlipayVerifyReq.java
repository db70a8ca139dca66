/*
 * Request holding sysOrderId and type plus the common fields from HttpBaseReq. toString serialises
 * them all as quoted strings. The two constructors differ only in whose userId the base class
 * uses.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 支付宝实名认证参数请求
 */
public class AlipayVerifyReq extends HttpBaseReq {
    private String sysOrderId;
    private String type;

    public AlipayVerifyReq(Context context, String sysOrderId, String type) {
        // userId and token come from the signed-in user.
        super(context);
        this.sysOrderId = sysOrderId;
        this.type = type;
    }

    public AlipayVerifyReq(Context context, String sysOrderId, String type, String userId) {
        // The given userId is written as userId and used for the token with account type "0".
        super(context, userId);
        this.sysOrderId = sysOrderId;
        this.type = type;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Own fields come first, then the inherited token, applicationId, timestamp, userId and
        // packageName. Each is quoted, with null written as "".
        return "{" +
                "\"sysOrderId\":\"" + Objects.toString(sysOrderId, "") + "\"" +
                ",\"type\":\"" + Objects.toString(type, "") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
