/*
 * Builds an update-check request that carries a fixed version value and OS type string alongside
 * the common signed fields; toString emits them as one JSON object.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 版本更新请求
 */
public class CheckUpdateReq extends HttpBaseReq {
    private String version;
    private String osType;

    /** 版本更新请求 */
    public CheckUpdateReq(Context context) {
        super(context);
        // version holds the decimal string of a constant int, so toString quotes it like the other
        // string fields.
        this.version = String.valueOf(2022120500);
        this.osType = "2";
    }
    /**
     * Sets the same fixed values, but HttpBaseReq(Context, String) builds userId and token from
     * the given userId instead of the stored profile.
     */
    public CheckUpdateReq(Context context, String userId) {
        super(context, userId);
        this.version = String.valueOf(2022120500);
        this.osType = "2";
    }

    @Override
    public String toString() {
        return "{" +
                "\"version\":\"" + Objects.toString(version, "") + '\"' +
                ",\"osType\":\"" + Objects.toString(osType, "") + '\"' +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
