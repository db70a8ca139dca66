/*
 * create builds an explicit intent for LauncherActivity with the MAIN action and the LAUNCHER
 * category, the same pair a home-screen icon uses to start the app.
 */
package contract

import android.content.Context
import android.content.Intent
import com.draranex.train.ui.LauncherActivity

/**
 * Builds the intent that opens the app at its launcher screen.
 */
class EntryIntent {
    companion object {
        fun create(context: Context): Intent {
            val intent = Intent(context, LauncherActivity::class.java)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            return intent
        }
    }
}
