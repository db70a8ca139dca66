package security

import android.content.Context
import android.util.Base64
import com.draranex.frame.base.utils.CryptoUtils

/**
 * Makes the request token and the Authorization value that the server checks.
 */
object AuthSigner {

    /**
     * Digest over the package, the user, the account type and the time, so a token is bound to
     * the timestamp sent beside it.
     */
    @JvmStatic
    fun generateToken(context: Context, timestamp: Long, accountType: String, userId: String): String =
        CryptoUtils.get().digest("${context.packageName}|$userId|$accountType|$timestamp")

    /**
     * "userId:type:digest" in Base64; the digest is the body's.
     */
    @JvmStatic
    fun sign(userId: String?, type: String, digest: String): String =
        Base64.encodeToString("${userId ?: ""}:$type:$digest".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
