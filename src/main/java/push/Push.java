/*
 * Singleton that keeps a context once start is called and logs the package name it started for.
 */
package push;

import android.content.Context;
import android.util.Log;

/**
 * Push start-up. No outside push service is tied in: it keeps the app context and logs.
 */
public final class Push {
    public static final Push instance = new Push();
    private static final String TAG = "Push";

    private Context context;

    private Push() {
    }

    public void start(Context context) {
        // The application context is preferred, so an activity passed in is not held; the context
        // given is kept only when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "push start: " + this.context.getPackageName());
    }
}
