/*
 * Serves a web page's bridge calls. Each method decodes a Base64 JSON payload from the page,
 * parses or builds a model, and returns an Observable that does the work on the IO scheduler and
 * delivers on the main thread. Parsed config, session and api-complete values are kept in fields
 * so later calls and the getters can reuse them. uploadImage needs loadSession to have reached a
 * live subscriber first, because it reads sessionInfo. Captured images are read from ImageStore,
 * shrunk and re-encoded, and replies to the page are JSON strings wrapped in Base64.
 */
package app.jsbridge

import account.AccountManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.text.TextUtils
import android.util.Base64
import com.draranex.frame.base.utils.CryptoUtils
import com.draranex.train.bean.http.GetTokenResp
import contract.BridgeContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import model.AppConfig
import model.DataParser
import model.OcrResult
import model.SessionInfo
import model.StatusPayload
import model.StepResult
import model.UserInfo
import model.VerifyInfo
import app.net.ApiClient
import storage.ImageStore
import update.AbstractUpdateModel
import security.AuthSigner
import util.Base64Codec
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Concrete bridge implementation.
 */
class JsBridgeImpl : AbstractUpdateModel(), BridgeContract.BridgeApi {

    /**
     * Stored by loadConfig as soon as the payload parses, before the subscriber is checked, and
     * returned by getAppConfig.
     */
    @JvmField var appConfig: AppConfig? = null
    /**
     * Set by loadSession even when the subscriber has already gone, unlike sessionInfo, so after a
     * disposed load the two can disagree.
     */
    @JvmField var sessionId: String? = null
    /**
     * Holds the parsed session whose data carries the "body" object and "url" string that
     * uploadImage sends; uploadImage dereferences it with !!, so it throws until a load has
     * reached a live subscriber.
     */
    @JvmField var sessionInfo: SessionInfo? = null
    /**
     * Recorded by requestApi before its network call starts, so getApiComplete returns the page's
     * value even if that call fails.
     */
    @JvmField var apiComplete: String? = null
    /**
     * Each of these three flags gates its readiness check together with the file's existence, so a
     * file left on disk does not count as ready while its flag is false.
     */
    @JvmField var frontFlag = false
    @JvmField var signFlag = false
    @JvmField var backFlag = false

    override fun loadConfig(data: String): Observable<AppConfig?> {
        // A payload that is not valid Base64 JSON throws inside create, which RxJava passes to the
        // subscriber as onError.
        return Observable.create<AppConfig?> { emitter ->
            val obj = unwrapStatus(data)
            val config = AppConfig.parse(obj)
            appConfig = config
            if (!emitter.isDisposed) {
                emitter.onNext(config)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    override fun loadSession(data: String): Observable<SessionInfo?> {
        return Observable.create<SessionInfo?> { emitter ->
            val session = SessionInfo.parse(unwrapStatus(data))
            sessionId = session.sessionId
            if (!emitter.isDisposed) {
                sessionInfo = session
                emitter.onNext(session)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    override fun uploadImage(type: String): Observable<String?> {
        // Type "1" picks the front file, "2" the sign file and any other value the back file;
        // unknown types differ from prepareImage, where they fall to the sign file.
        return observeContext()
            .flatMap { context ->
                val file = when (type) {
                    "1" -> ImageStore.frontFile()
                    "2" -> ImageStore.signFile()
                    else -> ImageStore.backFile()
                }
                val profile = AccountManager.getInstance()?.profile
                val userInfo = UserInfo()
                userInfo.accountId = AccountManager.getInstance()?.accountId
                userInfo.packageName = getContext()!!.packageName
                // body is the live object inside sessionInfo.data, so the puts below change the
                // stored session too, and a repeated upload starts from the values written last
                // time.
                val body = sessionInfo!!.data.getJSONObject("body")
                // Defaults when a key is absent are an empty user id, the literal text "null" for
                // phone and "0" for tmsi.
                var userId = if (body.has("userId")) body.getString("userId") else ""
                var phone = if (body.has("phone")) body.getString("phone") else "null"
                var tmsi = if (body.has("tmsi")) body.getString("tmsi") else "0"
                // A logged-in profile takes precedence over the values sent by the page
                if (profile != null) {
                    phone = profile.phone
                    userId = profile.userId
                    tmsi = profile.tmsi
                }
                // The same timestamp is passed to generateToken and sent as "timestamp", so the
                // token and that field always match.
                val now = System.currentTimeMillis()
                val token = AuthSigner.generateToken(getContext()!!, now, tmsi, userId)
                body.put("userId", userId)
                body.put("phone", phone)
                body.put("tmsi", tmsi)
                body.put("timestamp", now.toString())
                body.put("token", token)
                // The network call runs inside flatMap, so its Observable becomes the result; the
                // response is then turned into Base64 text before delivery.
                ApiClient.companion.getInstance().uploadImage(
                    context,
                    file,
                    sessionInfo!!.data.getString("url"),
                    body
                )
            }
            .map { Base64Codec.toBase64String(it) }
            .mapToIo()
    }

    /**
     * Builds a status/code/msg JSON object and returns it as single-line Base64; nothing is sent
     * over the network.
     */
    override fun postStatus(status: String, code: String, msg: String): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val obj = JSONObject()
            obj.put("status", status)
            obj.put("code", code)
            obj.put("msg", msg)
            val encoded = base64Encode(obj.toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * True only when the flag is set and the stored file exists; the sign and back checks follow
     * the same rule.
     */
    override fun isFrontImageReady(): Boolean {
        return frontFlag && ImageStore.frontFile().exists()
    }

    override fun isSignImageReady(): Boolean {
        return signFlag && ImageStore.signFile().exists()
    }

    override fun isBackImageReady(): Boolean {
        return backFlag && ImageStore.backFile().exists()
    }

    /**
     * Types 1 and 258 read the front file, 3 and 260 the back file, and anything else the sign
     * file.
     */
    override fun prepareImage(type: Int): Observable<String?> {
        return Observable.create<String?> { emitter ->
            // First pass reads only the bounds to pick a sample size
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            val file = when (type) {
                1, 258 -> ImageStore.frontFile()
                3, 260 -> ImageStore.backFile()
                else -> ImageStore.signFile()
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
            // Sample size is the height divided by 200, rounded: a 1000-pixel height gives 5, 300
            // gives 2 and 250 gives 1, while heights up to 200 keep the default of 1.
            var size = options.outHeight
            if (size > 200) {
                options.inSampleSize = Math.round((size / 200.0f))
            }
            // Must be reset before the second decode, or that decode would again fill only the
            // bounds and return no bitmap.
            options.inJustDecodeBounds = false
            // RGB_565 uses two bytes per pixel and drops alpha, which the JPEG output does not
            // keep anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            var rotated = bitmap
            // After the real decode, outHeight and outWidth hold the sampled size; a
            // taller-than-wide image is turned 90 degrees counterclockwise, so the result is
            // always landscape or square.
            if (options.outHeight > options.outWidth) {
                val matrix = Matrix()
                matrix.postRotate(-90f)
                rotated = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
            }
            val baos = ByteArrayOutputStream()
            rotated.compress(Bitmap.CompressFormat.JPEG, 50, baos)
            // Encoding comes before recycling because compress needs the pixels.
            var encoded = base64Encode(baos.toByteArray())
            // When no rotation happened, rotated is the same object as bitmap, and the isRecycled
            // check below then skips a second recycle.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            if (!rotated.isRecycled) {
                rotated.recycle()
            }
            // Uses the same grouping as the file choice above, so the reported code always matches
            // the file that was read.
            val imageType = when (type) {
                1, 258 -> "1"
                3, 260 -> "3"
                else -> "2"
            }
            // The image Base64 is wrapped in StatusPayload with its type code, and the whole
            // payload is Base64-encoded again.
            encoded = Base64Codec.toBase64String(StatusPayload(encoded, imageType).toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    override fun parseVerify(data: String): Observable<VerifyInfo?> {
        return Observable.create<VerifyInfo?> { emitter ->
            val info = VerifyInfo.parse(unwrapStatus(data))
            if (!emitter.isDisposed) {
                emitter.onNext(info)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Reads userId, tmsi, phone and name from the payload and stores them through AccountManager;
     * the emitted value is what saveUser returns, and a missing key errors the stream.
     */
    override fun login(data: String): Observable<Boolean?> {
        return observeContext()
            .map { context ->
                val obj = unwrapStatus(data)
                val userId = obj.getString("userId")
                val tmsi = obj.getString("tmsi")
                val phone = obj.getString("phone")
                val name = obj.getString("name")
                AccountManager.getInstance(context).saveUser(context, userId, name, phone, tmsi)
            }
            .mapToIo()
    }

    /**
     * Builds a UserInfo reply with a fresh token. When the page gives a user id, the profile is
     * not consulted and tmsi stays "0", so isValid is false; only a profile fallback with a
     * positive tmsi, such as "42", makes it true.
     */
    override fun fetchUserInfo(data: String): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val info = UserInfo()
            val identity = AccountManager.getInstance()?.accountId ?: ""
            info.accountId = identity
            info.packageName = getContext()!!.packageName
            val timestamp = System.currentTimeMillis()
            var userId = ""
            var phone = ""
            var tmsi = "0"
            // A payload that fails to decode or lacks userId is only logged, leaving userId empty
            // so the profile fallback below runs.
            try {
                userId = unwrapStatus(data).getString("userId")
            } catch (ex: Exception) {
                System.out.print(ex.localizedMessage)
            }
            // Fall back to the stored profile when the page sent no user id
            if (userId.isEmpty()) {
                val profile = AccountManager.getInstance()?.profile
                if (profile != null) {
                    phone = profile.phone
                    userId = profile.userId
                    tmsi = profile.tmsi
                }
            }
            info.phone = phone
            info.userId = userId
            info.token = AuthSigner.generateToken(getContext()!!, timestamp, tmsi, userId)
            info.timestamp = timestamp.toString()
            // The emptiness check runs first so toLong is never called on an empty string.
            info.isValid = tmsi.isNotEmpty() && tmsi.toLong() > 0
            val encoded = Base64Codec.toBase64String(info.toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Signs the page's own payload: the decoded JSON text is digested by CryptoUtils and passed
     * with the user id and the fixed "2" to AuthSigner.sign, and the header comes back as a
     * one-field JSON object in Base64.
     */
    override fun getAuthInfo(data: String): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val source = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
            var userId = JSONObject(source).getString("userId")
            // An empty userId falls back to the stored account token, or to an empty string when
            // there is no AccountManager instance.
            if (userId.isNullOrEmpty()) {
                userId = AccountManager.getInstance()?.token ?: ""
            }
            // The digest covers the exact decoded text rather than re-serialized JSON, so key
            // order and spacing from the page affect it.
            val hash = CryptoUtils.get().digest(source)
            val authHeader = AuthSigner.sign(userId, "2", hash)
            val encoded =
                Base64Codec.toBase64String("{\"draranexAuth\":\"$authHeader\"}")
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Token fetching needs a context, so it starts from observeContext; the response passes
     * through unchanged.
     */
    override fun fetchToken(): Observable<GetTokenResp?> {
        return observeContext()
            .flatMap { context -> ApiClient.companion.getInstance().getToken(context) }
            .map { resp -> resp }
            .mapToIo()
    }

    /**
     * stepCode decides how "data" is read: "805" goes through DataParser, "200" is kept raw and
     * saved as the logged-in user, the three payment codes are kept raw, and any other code yields
     * a result with null data.
     */
    override fun processStep(data: String): Observable<StepResult<*>?> {
        return Observable.create<StepResult<*>?> { emitter ->
            val obj = unwrapStatus(data)
            val stepCode = obj.getString("stepCode")
            var result: StepResult<*>?
            if (TextUtils.equals(stepCode, "805")) {
                result = StepResult.convert(obj, DataParser.parse(obj.getJSONObject("data")))
            } else if (TextUtils.equals(stepCode, "200")) {
                result = StepResult.convert(obj, obj.getJSONObject("data"))
                // Saving is best effort: missing user fields only print a stack trace, and the
                // step result is still emitted.
                try {
                    val body = result.data as JSONObject
                    val userId = body.getString("userId")
                    val name = body.getString("name")
                    val phone = body.getString("phone")
                    val tmsi = body.getString("tmsi")
                    AccountManager.getInstance()?.saveUser(getContext()!!, userId, name, phone, tmsi)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (TextUtils.equals(stepCode, "ALI_PAY") || TextUtils.equals(
                    stepCode,
                    "ALIPLAYER"
                ) || TextUtils.equals(stepCode, "WECHAT_PAY")
            ) {
                result = StepResult.convert(obj, obj.getJSONObject("data"))
            } else {
                result = StepResult.convert(obj, null)
            }
            if (!emitter.isDisposed) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    override fun parseReloadUrl(data: String): Observable<OcrResult?> {
        return Observable.create<OcrResult?> { emitter ->
            val result = OcrResult.parse(unwrapStatus(data))
            if (!emitter.isDisposed) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Builds the same status/code/msg shape as postStatus, in single-line Base64.
     */
    override fun postPayResult(status: String, code: String, msg: String): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val obj = JSONObject()
            obj.put("status", status)
            obj.put("code", code)
            obj.put("msg", msg)
            val encoded = base64Encode(obj.toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Answers with a fixed version string in a JSON object, encoded like the other replies.
     */
    override fun getVersion(data: String): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val obj = JSONObject()
            obj.put("version", "1.0.4")
            val encoded = base64Encode(obj.toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Takes sysOrderId and type from the page, remembers apiComplete, calls the verification
     * endpoint and parses the returned string into a JSONObject; a non-JSON response errors the
     * stream.
     */
    override fun requestApi(data: String): Observable<JSONObject?> {
        return observeContext()
            .flatMap { context ->
                val obj = unwrapStatus(data)
                val orderId = obj.getString("sysOrderId")
                val scene = obj.getString("type")
                apiComplete = obj.getString("apiComplete")
                ApiClient.companion.getInstance().alipayVerify(context, orderId, scene)
            }
            .map { json -> JSONObject(json) }
            .mapToIo()
    }

    /**
     * Packs the five arguments into one JSON object and returns it as single-line Base64 for the
     * page.
     */
    override fun submitVerify(
        code: String,
        msg: String,
        authCode: String,
        orderNo: String,
        verifyId: String
    ): Observable<String?> {
        return Observable.create<String?> { emitter ->
            val obj = JSONObject()
            obj.put("code", code)
            obj.put("msg", msg)
            obj.put("authCode", authCode)
            obj.put("orderNo", orderNo)
            obj.put("verifyId", verifyId)
            val encoded = base64Encode(obj.toString())
            if (!emitter.isDisposed) {
                emitter.onNext(encoded)
                emitter.onComplete()
            }
        }.mapToIo()
    }

    /**
     * Null until requestApi has read a payload.
     */
    override fun getApiComplete(): String? {
        return apiComplete
    }

    override fun getSessionId(): String? {
        return sessionId
    }

    override fun getAppConfig(): AppConfig? {
        return appConfig
    }

    companion object {
        /**
         * Subscribes on the IO scheduler and delivers on the main thread.
         */
        private fun <T> Observable<T>.mapToIo(): Observable<T> {
            // subscribeOn puts the create blocks and network calls on IO threads, while observeOn
            // moves onNext and onComplete to the main thread.
            return subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Decodes a Base64 bridge payload into a JSON object.
         */
        private fun unwrapStatus(data: String): JSONObject {
            // Throws on invalid Base64 or JSON; every caller runs it inside an Observable, so the
            // failure becomes onError unless caught, as in fetchUserInfo.
            val decoded = Base64.decode(data, Base64.NO_WRAP)
            val source = String(decoded, Charset.forName("UTF-8"))
            return JSONObject(source)
        }

        /**
         * Converts API image bytes to transport Base64.
         */
        private fun base64Encode(data: ByteArray): String {
            // Image bytes go through Base64Codec, while text replies use the platform encoder
            // below.
            return Base64Codec.encode(data)
        }

        /**
         * Converts string data to transport Base64.
         */
        private fun base64Encode(data: String): String {
            // NO_WRAP keeps the result on one line with no trailing newline, so the page receives
            // one unbroken string.
            val encoded = Base64.encode(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            return String(encoded, Charset.forName("UTF-8"))
        }
    }
}
