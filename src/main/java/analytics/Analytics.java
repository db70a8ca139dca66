/*
 * Holds the app context for start-up analytics and logs the package name once init runs.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * App start analytics. No outside analytics service is tied in: it keeps the app context and
 * logs the start.
 */
public final class Analytics {
    public static final Analytics instance = new Analytics();
    private static final String TAG = "Analytics";

    private Context context;

    private Analytics() {
    }

    public void init(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "app start: " + this.context.getPackageName());
    }
}
