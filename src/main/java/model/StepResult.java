/*
 * convert reads the shared step fields from obj and attaches data that the caller has already
 * parsed for that step, for example an OpenApp for step 805.
 */
package model;

import org.json.JSONObject;

/**
 * A pageJump step: its code, the page to open and the step's own data.
 */
public class StepResult<T> {
    public String code;
    public String url;
    public String title;
    public boolean flag;
    public String callbackId;
    public T data;

    public static <T> StepResult<T> convert(JSONObject obj, T data) {
        StepResult<T> result = new StepResult<>();
        // The JSON key is stepCode, not code.
        result.code = obj.optString("stepCode");
        result.url = obj.optString("url");
        result.title = obj.optString("title");
        result.flag = obj.optBoolean("flag");
        result.callbackId = obj.optString("callbackId");
        result.data = data;
        return result;
    }
}
