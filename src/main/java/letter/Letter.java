/*
 * Holds an envelope string and a body string, and parses the body as a JSON object on demand,
 * yielding null when the body is empty or not valid JSON.
 */
package letter;

import android.text.TextUtils;

import org.json.JSONObject;

import util.Logger;

/**
 * 书信
 */
public final class Letter {

    public final String envelope;
    public final String body;

    public Letter(String envelope, String body) {
        this.envelope = envelope;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getEnvelope() {
        return envelope;
    }

    public JSONObject parseBody() {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            // Invalid JSON is logged and swallowed, leaving the result null instead of throwing.
            jsonObject = new JSONObject(body);
        } catch (Exception e) {
            Logger.error(e);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return String.format("<Letter envelop=%s body=%s>", envelope, body);
    }

}
