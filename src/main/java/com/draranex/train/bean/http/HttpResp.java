/*
 * Generic response wrapper holding a string code, a message and a typed data payload.
 */
package com.draranex.train.bean.http;

import java.util.Objects;

/**
 * 通用返回，code为字符串，data为具体数据
 */
public class HttpResp<T> {
    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // data is written with its own toString; null strings become empty.
        return "{" +
                "\"code\":\"" + Objects.toString(code, "") + "\"" +
                ",\"msg\":\"" + Objects.toString(msg, "") + "\"" +
                ",\"data\":" + Objects.toString(data, "null") +
                '}';
    }
}
