/*
 * Builds the intent that opens AliplayerActivity for one course, with classId as a string extra
 * under EXTRA_KEY_CLASS_ID.
 */
package router

import android.content.Context
import android.content.Intent
import com.draranex.train.ui.AliplayerActivity

/**
 * Intents for the app's native pages that the web pages open.
 */
object PageRouter {
    const val EXTRA_KEY_CLASS_ID = "extra_key_class_id"

    /**
     * The course video player for classId.
     */
    @JvmStatic
    fun intentFor(context: Context, classId: String): Intent {
        val intent = Intent(context, AliplayerActivity::class.java)
        intent.putExtra(EXTRA_KEY_CLASS_ID, classId)
        return intent
    }
}
