/*
 * Builds a call-plan list request for a time range; the constructor lets HttpBaseReq fill the
 * common signed fields from the signed-in profile.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 拨打计划列表请求
 */
public class CallPlanListReq extends HttpBaseReq {

    private long startTime;
    private long endTime;

    public CallPlanListReq(Context context, long startTime, long endTime) {
        super(context);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // startTime and endTime go out as bare JSON numbers, and the common fields follow as
        // quoted strings, with null written as empty.
        return "{" + "\"startTime\":" + startTime + ",\"endTime\":" + endTime + "," + "\"token\":\"" + Objects.toString(token, "") + "\""
                + ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" + ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\""
                + ",\"userId\":\"" + Objects.toString(userId, "") + "\"" + ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" + '}';
    }
}
