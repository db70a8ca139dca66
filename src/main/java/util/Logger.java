/*
 * Logs a throwable at error level under one shared tag.
 */
package util;

import android.util.Log;

/**
 * Small logging helper over android.util.Log.
 */
public final class Logger {
    private static final String TAG = "train";

    private Logger() {
    }

    public static void error(Throwable throwable) {
        // A null throwable logs "null"; a null message logs "null" together with the stack trace.
        Log.e(TAG, throwable == null ? "null" : String.valueOf(throwable.getMessage()), throwable);
    }
}
