/*
 * Request reporting one playback event: playUid, event type and position in seconds, plus the
 * common fields. The common fields come from the one-argument HttpBaseReq constructor.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 课程播放事件上报请求
 */
public class ReportVideoEventReq extends HttpBaseReq {
    private String playUid;
    private int eventType;// 1 开始, 2 暂停/停止, 4 拖动, 6 进度
    private int position;// 播放位置，秒

    public ReportVideoEventReq(Context context, String playUid, int eventType, int position) {
        // token, timestamp, userId and the other common fields are filled by the base class.
        super(context);
        this.playUid = playUid;
        this.eventType = eventType;
        this.position = position;
    }

    public String getPlayUid() {
        return playUid;
    }

    public int getEventType() {
        return eventType;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        // eventType and position are written as bare JSON numbers.
        return "{" +
                "\"playUid\":\"" + Objects.toString(playUid, "") + "\"" +
                ",\"eventType\":" + eventType +
                ",\"position\":" + position +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
