/*
 * Keeps one timestamp in a private preferences file. isCheckDue compares it with the wall clock,
 * and saveCheckTime overwrites it.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the update check last ran; a new silent check is due after 24 hours.
 */
public final class UpdatePrefs {
    private static final String NAME = "update_prefs";
    private static final String KEY_CHECK_TIME = "last_check_time";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L keeps the product in long.
     */
    private static final long INTERVAL = 24L * 60 * 60 * 1000;

    private UpdatePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when no check was saved yet or the last one is 24 hours or more ago.
     */
    public static boolean isCheckDue(Context context) {
        long last = prefs(context).getLong(KEY_CHECK_TIME, -1L);
        if (last < 0) {
            return true;
        }
        // For example, saved at 1,000 and now 86,401,000: the difference equals INTERVAL, so the
        // check is due.
        return System.currentTimeMillis() - last >= INTERVAL;
    }

    public static void saveCheckTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_CHECK_TIME, time).apply();
    }
}
