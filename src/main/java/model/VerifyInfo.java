/*
 * parse sets valid only for a non-empty url; for example, a missing url key gives length 0 and
 * valid false. The other two keys are copied either way.
 */
package model;

import org.json.JSONObject;

/**
 * A pageBack: whether a url goes back, and the function the opener calls with it.
 */
public class VerifyInfo {
    public boolean valid;
    public String url;
    public String functionName;
    public String paramsStr;

    public static VerifyInfo parse(JSONObject obj) {
        VerifyInfo info = new VerifyInfo();
        info.url = obj.optString("url");
        info.valid = info.url.length() > 0;
        info.functionName = obj.optString("functionName");
        info.paramsStr = obj.optString("paramsStr");
        return info;
    }
}
