/*
 * Builds a history-message request keyed by a last message id and a type, with a size value;
 * toString writes these ahead of the profile-derived common fields.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 历史消息请求
 */
public class GetOldMessagesReq extends HttpBaseReq {

    private String lastMsgId;// 消息ID
    private String type;// 消息类型
    private String size;

    /** 历史消息请求 */
    public GetOldMessagesReq(Context context, String lastMsgId, String type, String size) {
        super(context);
        this.lastMsgId = lastMsgId;
        this.type = type;
        this.size = size;
    }

    @Override
    public String toString() {
        // size is appended without quotes or a null default, so "10" becomes "size":10 and a null
        // size becomes "size":null.
        return "{" +
                "\"lastMsgId\":\"" + Objects.toString(lastMsgId, "") + "\"" +
                ",\"type\":\"" + Objects.toString(type, "") + "\"" +
                ",\"size\":" + size +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
