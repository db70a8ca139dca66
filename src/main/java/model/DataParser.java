/*
 * parse copies the package and two url keys into an OpenApp. Missing keys become empty strings,
 * and obj must be non-null.
 */
package model;

import org.json.JSONObject;

/**
 * Reads the data of a step 805.
 */
public final class DataParser {

    public static OpenApp parse(JSONObject obj) {
        OpenApp app = new OpenApp();
        app.packageName = obj.optString("packageName");
        app.appUrl = obj.optString("appUrl");
        app.webUrl = obj.optString("webUrl");
        return app;
    }
}
