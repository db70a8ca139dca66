/*
 * Requests playback authorisation for a course video by class id. source starts at 1 and can be
 * changed with setSource before toString writes the body together with the profile-derived common
 * fields.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 获取课程播放授权请求
 */
public class GetVideoReq extends HttpBaseReq {

    private String classId;//课程id
    private int source;//视频来源

    public GetVideoReq(Context context, String classId) {
        super(context);
        this.classId = classId;
        // Every request built here starts with source 1; only setSource changes it.
        this.source = 1;
    }

    public String getClassId() {
        return classId;
    }

    public int getSource() {
        return source;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // source is boxed and quoted by Objects.toString, so the default goes out as "source":"1".
        return "{" +
                "\"classId\":\"" + Objects.toString(classId, "") + "\"" +
                ",\"source\":\"" + Objects.toString(source,"") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
