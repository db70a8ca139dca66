/*
 * Sets a status bar colour and forces light icons over it.
 */
package statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring for screens whose title bar has a dark background.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Paints the status bar with the colour and turns its icons light, since callers use this for
     * dark colours (light colours go through the activity's setStatusBarDark).
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The colour is ignored while the status bar is translucent or while the window does not
        // draw its system bar backgrounds, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // Only the light-status-bar bit is cleared and the other UI flags are kept; below M
            // there are no dark icons to switch off.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
