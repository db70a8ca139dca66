/*
 * Stores the privacy agreement as one boolean in a private preferences file.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the user agreed to the privacy policy.
 */
public final class PrivacyPrefs {
    private static final String NAME = "privacy_prefs";
    private static final String KEY_AGREED = "privacy_agreed";

    private PrivacyPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAgreed(Context context) {
        // Returns false until setAgreed has written a value, so a fresh install counts as not
        // agreed.
        return prefs(context).getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply writes to disk in the background, but the new value is visible to isAgreed at
        // once.
        prefs(context).edit().putBoolean(KEY_AGREED, agreed).apply();
    }
}
