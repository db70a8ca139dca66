/*
 * Generic paging request: page and size come from the caller, the common fields come from the
 * profile, and toString serialises them into one JSON object.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 分页请求
 */
public class CommonListReq extends HttpBaseReq {

    private int page;
    private int size;

    /** 分页请求 */
    public CommonListReq(Context context, int page, int size) {
        super(context);
        this.page = page;
        this.size = size;
    }

    @Override
    public String toString() {
        // page and size are written as bare numbers exactly as given; nothing checks their range,
        // so 0 or negative values are sent unchanged.
        return "{" +
                "\"page\":" + page +
                ",\"size\":" + size +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
