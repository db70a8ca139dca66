/*
 * Builds a message-list request from id, type and num, all kept as strings, plus the
 * profile-derived common fields; toString writes them as one JSON object.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

/**
 * 全部消息请求
 */
public class GetMessagesReq extends HttpBaseReq {

    private String id;
    private String type;
    private String num;


    public GetMessagesReq(Context context, String id, String type, String num) {
        super(context);
        this.id = id;
        this.type = type;
        this.num = num;
    }

    @Override
    public String toString() {
        // All three values are quoted strings, so passing num "20" sends "num":"20", not the
        // number 20; a null value becomes "".
        return "{" +
                "\"id\":\"" + Objects.toString(id, "") + "\"" +
                ",\"type\":\"" + Objects.toString(type, "") + "\"" +
                ",\"num\":\"" + Objects.toString(num, "") + "\"" +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
