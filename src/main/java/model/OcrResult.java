/*
 * parse reads only the url key; a missing key gives an empty string.
 */
package model;

import org.json.JSONObject;

/**
 * The url that pageReload loads.
 */
public class OcrResult {
    public String url;

    public static OcrResult parse(JSONObject obj) {
        OcrResult result = new OcrResult();
        result.url = obj.optString("url");
        return result;
    }
}
