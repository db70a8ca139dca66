/*
 * Keeps the signed-in user in the private "account" shared preferences and hands out one shared
 * instance. saveUser stores the profile fields and a token from AuthSigner in a single commit.
 * profile, userId, accountId and token read those fields back, and clearSession wipes them. Either
 * init or getInstance(context) must run before the no-argument getInstance.
 */
package account

import android.annotation.SuppressLint
import android.content.Context
import com.draranex.train.BuildConfig
import model.UserProfile
import security.AuthSigner

/**
 * The account store: the signed-in user in shared preferences, read by the requests and the bridge.
 */
class AccountManager private constructor(private val context: Context) {

    /**
     * Looked up on each access, so every read sees the latest edit.
     */
    private val prefs get() = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val profile: UserProfile?
        get() {
            // A missing userId means nobody is signed in, and the other keys are then not read.
            val userId = prefs.getString("userId", null) ?: return null
            return UserProfile(userId, prefs.getString("name", "")!!, prefs.getString("phone", "")!!,
                prefs.getString("tmsi", "0")!!)
        }

    val userId: String? get() = profile?.userId

    val accountId: String? get() = profile?.userId

    /** The session token made when the user was saved. */
    val token: String? get() = prefs.getString("token", null)

    fun getApplicationId(): String = BuildConfig.APPLICATION_ID

    fun saveUser(context: Context, userId: String, name: String, phone: String, tmsi: String): Boolean {
        // The token is built from the current time, tmsi and userId, so it is fixed at save time.
        val token = AuthSigner.generateToken(context, System.currentTimeMillis(), tmsi, userId)
        // commit writes synchronously, and its success flag is the method's result.
        return prefs.edit().putString("userId", userId).putString("name", name).putString("phone", phone)
            .putString("tmsi", tmsi).putString("token", token).commit()
    }

    fun clearSession() {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().clear().apply()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AccountManager? = null

        /** Start-up gives the store the application context. */
        @JvmStatic
        fun init(context: Context) {
            instance = AccountManager(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(context: Context): AccountManager =
            instance ?: AccountManager(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): AccountManager =
            instance ?: throw IllegalStateException("AccountManager.init was not called")
    }
}
