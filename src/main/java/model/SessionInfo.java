/*
 * parse copies four keys. The strings fall back to empty, while data stays null when it is missing
 * or not an object, so check data before use.
 */
package model;

import org.json.JSONObject;

/**
 * A camera request of the page: which ID side, take or select, and the upload's url and body.
 */
public class SessionInfo {
    public String sessionId;
    public String type;
    public String action;
    public JSONObject data;

    public static SessionInfo parse(JSONObject obj) {
        SessionInfo info = new SessionInfo();
        info.sessionId = obj.optString("sessionId");
        info.type = obj.optString("type");
        info.action = obj.optString("action");
        info.data = obj.optJSONObject("data");
        return info;
    }
}
