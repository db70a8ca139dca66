/*
 * toString builds the JSON the page gets. A null accountId becomes an empty string so its key
 * stays, while other null strings drop their keys, because org.json removes a key put with null.
 */
package model;

import org.json.JSONObject;

/**
 * The user info that getUserInfo answers the page.
 */
public class UserInfo {
    public String accountId;
    public String packageName;
    public String phone;
    public String userId;
    public String token;
    public String timestamp;
    public boolean isValid;

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("accountId", accountId == null ? "" : accountId);
            obj.put("packageName", packageName);
            obj.put("phone", phone);
            obj.put("userId", userId);
            obj.put("token", token);
            obj.put("timestamp", timestamp);
            obj.put("isValid", isValid);
        } catch (Exception ignored) {
        }
        return obj.toString();
    }
}
