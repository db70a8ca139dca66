/*
 * Switches the window in and out of immersive full screen by setting or clearing one fixed set of
 * decor flags.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hides or shows the status and navigation bars of an activity, e.g. for full-screen video.
 */
public class SystemBarHelper {
    /**
     * The LAYOUT flags keep content laid out behind the bars, so it does not jump when they hide.
     * HIDE_NAVIGATION and FULLSCREEN hide the bars. IMMERSIVE_STICKY lets a swipe show the bars
     * briefly without clearing these flags.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Activity activity;

    public SystemBarHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * View.GONE (or INVISIBLE) hides the bars, View.VISIBLE shows them again. The window's
     * full-screen flag keeps the status bar hidden even if the decor flags are changed later.
     */
    public void apply(int visibility) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Only VISIBLE shows the bars; any other value, including INVISIBLE and GONE, hides them.
        if (visibility == View.VISIBLE) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Only this helper's bits are cleared, so other UI flags set elsewhere stay as they
            // were.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~HIDE_FLAGS);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | HIDE_FLAGS);
        }
    }
}
