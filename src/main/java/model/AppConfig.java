/*
 * parse reads a header object using opt calls only. A missing key therefore yields an empty string
 * or false rather than an exception.
 */
package model;

import org.json.JSONObject;

/**
 * The title bar that the page asks for with setHeader.
 */
public class AppConfig {
    public String title;
    public String frontColor;
    public String backgroundColor;
    public boolean showDivider;
    public ButtonInfo leftButton;
    public ButtonInfo rightButton;

    public static class ButtonInfo {
        public String icon;
        public String text;
        public String action;

        /**
         * Returns null when the key is missing or is not an object. A null leftButton or
         * rightButton means no button was sent.
         */
        static ButtonInfo parse(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            ButtonInfo info = new ButtonInfo();
            info.icon = obj.optString("icon");
            info.text = obj.optString("text");
            info.action = obj.optString("action");
            return info;
        }
    }

    /**
     * obj must be non-null; unlike ButtonInfo.parse, this method has no null check.
     */
    public static AppConfig parse(JSONObject obj) {
        AppConfig config = new AppConfig();
        config.title = obj.optString("title");
        config.frontColor = obj.optString("frontColor");
        config.backgroundColor = obj.optString("backgroundColor");
        config.showDivider = obj.optBoolean("showDivider");
        config.leftButton = ButtonInfo.parse(obj.optJSONObject("leftButton"));
        config.rightButton = ButtonInfo.parse(obj.optJSONObject("rightButton"));
        return config;
    }
}
