/*
 * Response holding a message count and a list of Message items; toString rebuilds a JSON-like text
 * from both.
 */
package com.draranex.train.bean.http;

import com.draranex.train.bean.Message;

import java.util.List;
import java.util.Objects;

/**
 * 全部消息返回
 */
public class GetMessagesResp {
    private int count;
    private List<Message> list;

    public int getCount() {
        return count;
    }

    public List<Message> getList() {
        return list;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<Message> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"count\":").append(count);
        sb.append(",\"list\":");
        // A null or empty list gives "list":[]. Otherwise each element is appended and followed by
        // a comma, except the last, which closes the bracket; two items a and b give [a,b].
        if (list != null && !list.isEmpty()) {
            sb.append("[");
            int length = list.size();
            for (int i = 0; i < length; i++) {
                Object ele = list.get(i);
                // Text elements are wrapped in quotes; any other element, including null, goes
                // through Objects.toString, which turns null into empty text.
                if(ele instanceof CharSequence){
                    sb.append("\"").append(Objects.toString(ele,"")).append("\"");
                }else{
                    sb.append(Objects.toString(ele,""));
                }
                sb.append(i < length - 1 ? "," : "]");
            }
        }else{
            sb.append("[]");
        }
        sb.append('}');
        return sb.toString();
    }
}
