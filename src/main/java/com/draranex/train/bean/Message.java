/*
 * Message record with read-only accessors and a JSON-style toString.
 */
package com.draranex.train.bean;

import java.util.Objects;

/**
 * 消息
 */
public class Message {
    private String id;
    private String title;
    private String content;
    private String time;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Each field is written as a quoted string, and null becomes "".
        return "{" +
                "\"id\":\"" + Objects.toString(id, "") + "\"" +
                ",\"title\":\"" + Objects.toString(title, "") + "\"" +
                ",\"content\":\"" + Objects.toString(content, "") + "\"" +
                ",\"time\":\"" + Objects.toString(time, "") + "\"" +
                '}';
    }
}
