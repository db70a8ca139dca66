/*
 * toString writes image and type as one JSON object. A null field is left out, because org.json
 * removes a key put with null.
 */
package model;

import org.json.JSONObject;

/**
 * The thumbnail handed to the page: the image in Base64 and its ID slot.
 */
public class StatusPayload {
    public final String image;
    public final String type;

    public StatusPayload(String image, String type) {
        this.image = image;
        this.type = type;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("image", image);
            obj.put("type", type);
        } catch (Exception ignored) {
        }
        return obj.toString();
    }
}
