/*
 * Turns calls from a web page's JS bridge into native actions. Most entry points pass their
 * payload to the model built by createModel, subscribe to the stream it returns, and route the
 * value to the view, to the page's callback, or to a named web function. Other handlers decode a
 * Base64 JSON payload themselves and start downloads, shares, browser intents or WeChat requests
 * directly. Payment and authorisation flows span several calls and share state: handleStep stores
 * callbackId before a payment starts so the result report can answer the page, and
 * onAuthInfoResponse stores orderNo and verifyId for reportAuthResult to send. Every subscription
 * is handed to the inherited addSubscription.
 */
package jsbridge

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.util.Base64

import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.draranex.train.R
import com.draranex.train.bean.http.GetTokenResp
import com.draranex.train.ui.CommWebActivity
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import app.jsbridge.JsBridgeImpl
import bridge.BridgeCallback as JsCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import model.AppConfig
import model.OcrResult
import model.OpenApp
import model.SessionInfo
import model.StepResult
import model.VerifyInfo
import org.json.JSONObject
import contract.BridgeContract
import router.CameraLauncher
import router.PageRouter
import account.AccountManager
import io.reactivex.schedulers.Schedulers
import update.BaseUpdatePresenter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import util.Base64Codec
import io.reactivex.android.schedulers.AndroidSchedulers
import activity.ActivityStack

/**
 * Presenter on top of BaseUpdatePresenter. The model used throughout is the JsBridgeImpl from
 * createModel. The view is nullable, so ?. calls are skipped when no view is attached, while the
 * !! calls require one.
 */
class JsBridgePresenter : BaseUpdatePresenter<BridgeContract.Presenter, BridgeContract.View, BridgeContract.BridgeApi>(),
    BridgeContract.Presenter {

    /**
     * Name of the web function that receives a payment result. handleStep sets it for the
     * WECHAT_PAY and ALI_PAY steps. onStatusReported, reportPayResult and onOrderCallback read it.
     * reportPayResult posts nothing while it is null or empty.
     */
    private var callbackId: String? = null
    /**
     * Filled from the data object of the auth info response and sent with every reportAuthResult
     * call. It is an empty string until the first response arrives, and each later response
     * overwrites it.
     */
    private var orderNo: String = ""
    /**
     * Stored and sent together with orderNo, under the same rules.
     */
    private var verifyId: String = ""

    override fun createModel(): BridgeContract.BridgeApi = JsBridgeImpl()

    override fun checkUpdate() {
        checkUpdate(false, true)
    }

    /**
     * Returns whatever AppConfig the model currently holds, which may be null.
     */
    override fun getHeaderInfo(): AppConfig? = model.appConfig

    /**
     * The data argument is Base64 without line wrapping of UTF-8 JSON with required keys
     * downloadUrl, fileName and fileType. getString throws JSONException for a missing key, and
     * nothing here catches it. The method returns at once when no view context exists, and the
     * callback is never invoked.
     */
    override fun downloadFile(data: String, callback: JsCallback) {
        val context = view?.getContext() ?: return

        val res = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
        val jsonObj = JSONObject(res)
        val downloadUrl = jsonObj.getString("downloadUrl")
        val fileName = jsonObj.getString("fileName")
        val fileType = jsonObj.getString("fileType")
        val uri = Uri.parse(downloadUrl)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Allows Wi-Fi, mobile and roaming networks, keeps a notification after completion and
        // lists the file in the Downloads UI. The title joins name and type, so "intro" and "mp4"
        // give "intro.mp4", but the stored file name is only the cleaned fileName, without the
        // type.
        val downloadRequest = DownloadManager.Request(uri).apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setAllowedOverRoaming(true)
            setMimeType("video/*")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setTitle("$fileName.$fileType")
            setVisibleInDownloadsUi(true)
            allowScanningByMediaScanner()
            // Saves into the public Downloads directory under the base name that downloadFileName
            // returns.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(fileName))
        }
        // The download id returned by enqueue is discarded, so the page learns nothing about
        // progress or completion.
        downloadManager.enqueue(downloadRequest)
    }

    /**
     * Strips any directory part through File(name).name, so "a/b/report" becomes "report" and
     * "../x" becomes "x". require throws IllegalArgumentException when the result is empty, "." or
     * "..", for example for "" or "dir/..".
     */
    private fun downloadFileName(name: String): String {
        val baseName = File(name).name
        require(baseName.isNotEmpty() && baseName != "." && baseName != "..") { "Invalid file name" }
        return baseName
    }

    /**
     * The model parses the payload into an OcrResult, and its url is loaded in the current view.
     * Parse errors are swallowed, so a bad payload leaves the page as it is.
     */
    override fun pageReload(data: String) {
        addSubscription(
            model.parseReloadUrl(data)
                .subscribe({
                    loadPageUrl(it)
                }, {
                    ignoreLoadPageError(it)
                })
        )
    }

    private fun loadPageUrl(result: OcrResult) {
        // The !! requires the view to still be attached when the parse result arrives.
        view!!.openUrl(result.url, false)
    }

    private fun ignoreLoadPageError(e: Throwable) {
    }

    /**
     * Only types "wechat_session" and "wechat_timeline" do anything; other types are parsed and
     * then ignored. All four keys must be present, or getString throws before the type check.
     */
    override fun share(data: String) {
        val res = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
        val jsonObj = JSONObject(res)
        val type = jsonObj.getString("type")
        var title = jsonObj.getString("title")
        var text = jsonObj.getString("text")
        val webpageUrl = jsonObj.getString("webpageUrl")

        // getString never returns null, so this check only catches an empty value, which becomes a
        // fixed default label. The same holds for text below.
        title = if (title.isNullOrEmpty())
            "示例课堂"
        else
            title
        text = if (text.isNullOrEmpty())
            "示例课堂"
        else
            text
        if (type == "wechat_session" || type == "wechat_timeline") {
            // The API object is created and registered with the app id before any request is sent
            // through it.
            val wxApi: IWXAPI = WXAPIFactory.createWXAPI(view?.getContext(), "YOUR_WECHAT_APP_ID", true)
            wxApi.registerApp("YOUR_WECHAT_APP_ID")

            val webPage = WXWebpageObject()
            webPage.webpageUrl = webpageUrl
            val message = WXMediaMessage(webPage)
            message.title = title
            message.description = text
            // The thumbnail is always the app logo resource, compressed as PNG. PNG is lossless,
            // so the quality value of 100 has no effect.
            val bitmap = BitmapFactory.decodeResource(view?.getContext()?.resources, R.mipmap.logo)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageData = baos.toByteArray()
            message.thumbData = imageData

            val req: SendMessageToWX.Req = SendMessageToWX.Req()
            // The current time in milliseconds serves as the request's transaction identifier.
            req.transaction = System.currentTimeMillis().toString()
            req.message = message
            // "wechat_session" selects the chat scene. The only other type that reaches this line,
            // "wechat_timeline", selects the timeline scene.
            req.scene = if (type == "wechat_session")
                SendMessageToWX.Req.WXSceneSession
            else
                SendMessageToWX.Req.WXSceneTimeline
            wxApi.sendReq(req)
        }
    }

    /**
     * When the fixed target package is not installed, the payload's url opens in whatever app
     * handles ACTION_VIEW. Otherwise a token is fetched and passed to that app through
     * launchFastLogin. The loading indicator appears only on the token path, and both of its
     * outcomes hide it.
     */
    override fun loginToThirdParty(data: String) {
        if (!isPackageInstalled("com.draranex.promote")) {
            val res = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
            val jsonObj = JSONObject(res)
            val url = jsonObj.getString("url")

            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                this.data = Uri.parse(url)
            }
            view?.getContext()?.startActivity(intent)
            return
        }
        view?.showLoading("")
        addSubscription(
            model.fetchToken()
                .subscribe({
                    launchFastLogin(it)
                }, {
                    onFastLoginError(it)
                })
        )
    }

    @SuppressLint("WrongConstant")
    fun isPackageInstalled(packageName: String): Boolean = view?.getContext()?.run {
        packageManager
    }?.let {
        try {
            val packageInfo = it.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    } ?: false


    /**
     * The toast shows Throwable.toString(), which is the class name plus the message.
     */
    private fun onFastLoginError(t: Throwable?) {
        view?.hideLoading()
        view?.showToast(t.toString())
    }

    /**
     * Builds an ACTION_VIEW intent for a fixed custom-scheme URI and copies userId, phone, loginId
     * and type from the token response as extras. If no activity handles the URI, startActivity
     * throws and the exception is only printed.
     */
    private fun launchFastLogin(resp: GetTokenResp) {
        view?.hideLoading()
        val userId = resp.userId
        val phone = resp.phone
        val loginId = resp.loginId
        val type = resp.type

        val uri = Uri.parse("mingyuan://com.draranex.promote.login.fastable:8080")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.putExtra("userId", userId)
        intent.putExtra("phone", phone)
        intent.putExtra("loginId", loginId)
        intent.putExtra("type", type)
        try {
            view?.getContext()?.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The payload key "cropId" supplies the request's corpId, and "url" supplies its url. If the
     * installed WeChat reports a supported API level below the fixed minimum, a toast appears
     * instead of the request. Nothing happens without a context.
     */
    override fun openWechatCustomerServiceChat(data: String) {
        val res = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
        val jsonObj = JSONObject(res)
        val cropId = jsonObj.getString("cropId")
        val url = jsonObj.getString("url")
        view?.getContext()?.let { context ->
            val wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
            val supportApi = wxApi.wxAppSupportAPI
            if (supportApi >= 671090490) {
                val req = WXOpenCustomerServiceChat.Req()
                req.corpId = cropId
                req.url = url
                wxApi.sendReq(req)
            } else {
                view?.showToast("未安装微信或当前微信版本不支持此功能")
            }
        }
    }

    /**
     * Hands the url to whatever activity handles ACTION_VIEW. If none does, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    override fun openBrowser(data: String) {
        val res = String(Base64.decode(data, Base64.NO_WRAP), Charset.forName("UTF-8"))
        val jsonObj = JSONObject(res)
        val url = jsonObj.getString("url")

        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            this.data = Uri.parse(url)
        }
        view?.getContext()?.startActivity(intent)
    }

    /**
     * Posts the status with two empty arguments, then passes the server reply to the web function
     * stored by the WECHAT_PAY step. Errors are ignored, so the page gets no reply on failure.
     */
    override fun onWechatPayResult(status: String) {
        addSubscription(
            model.postStatus(status, "", "")
                .subscribe({
                    onStatusReported(it)
                }, {
                    ignoreStatusError(it)
                })
        )
    }

    private fun onStatusReported(s: String) {
        // The !! requires a WECHAT_PAY step to have set callbackId before this runs.
        view?.callWebFunctionWithData(callbackId!!, s)
    }

    private fun ignoreStatusError(t: Throwable) {

    }

    /**
     * The model turns the payload into a StepResult, and handleStep acts on its code. The callback
     * is never used; results return through intents or web functions.
     */
    override fun pageJump(data: String, callback: JsCallback) {
        addSubscription(
            model.processStep(data)
                .subscribe({
                    handleStep(it)
                }, {
                    ignoreStepError(it)
                })
        )
    }

    /**
     * Dispatches on step.code with TextUtils.equals, which accepts a null code and then matches
     * nothing; unknown codes do nothing. "800", "999", "200" and "666" open web pages built by
     * BridgeContract. "803" finishes every tracked activity. The two pay codes start payments,
     * "ALIPLAYER" opens PageRouter's page for a classId, and "805" opens another app or its web
     * fallback.
     */
    private fun handleStep(step: StepResult<*>) {
        when {
            TextUtils.equals(step.code, "800") -> {
                view?.openIntent(
                    BridgeContract.buildWebIntent(
                        view!!.getContext(), step.url, step.title,
                        "#000000", "#FFFFFF", null, 2
                    ),
                    step.flag
                )
            }
            TextUtils.equals(step.code, "999") || TextUtils.equals(step.code, "200") -> {
                // With flag set, the page opens through openIntent with true. Without it, the page
                // starts for a result with request code 257.
                if (step.flag) {
                    val intent = BridgeContract.buildWebIntentFull(
                        view!!.getContext(), step.url, step.title,
                        "#000000", "#FFFFFF", null, false, 0
                    ).apply {
                        if (TextUtils.equals(step.code, "200"))
                            // This is an assignment, not an OR, so it replaces any flags the
                            // builder set. NEW_TASK with CLEAR_TASK makes the page the root of a
                            // fresh task with nothing beneath it.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    view!!.openIntent(intent, true)
                } else {
                    view!!.startIntentForResult(
                        BridgeContract.buildWebIntent(
                            view!!.getContext(), step.url, step.title,
                            "#000000", "#FFFFFF", null, 0
                        ),
                        257,
                        false
                    )
                }
            }
            TextUtils.equals(step.code, "803") -> {
                // Closes every activity ActivityStack tracks; no page is opened afterwards.
                ActivityStack.finishAll()
            }
            TextUtils.equals(step.code, "666") -> {
                // The account session is cleared before the page is started for a result with
                // request code 257.
                AccountManager.getInstance().clearSession()
                view!!.startIntentForResult(
                    BridgeContract.buildWebIntent(
                        view!!.getContext(), step.url, step.title,
                        "#000000", "#FFFFFF", null, 0, false
                    ),
                    257,
                    false
                )
            }
            TextUtils.equals(step.code, "WECHAT_PAY") -> {
                // Stored first so onWechatPayResult can later answer this page function. step.data
                // must be a JSONObject with every key read below, or the cast or getString throws;
                // this branch, unlike ALI_PAY, has no try block.
                callbackId = step.callbackId
                val jsonObj = step.data as JSONObject
                val appId = jsonObj.getString("appid")
                val partnerId = jsonObj.getString("partnerid")
                val prepayId = jsonObj.getString("prepayid")
                val packageStr = jsonObj.getString("packageStr")
                //获取随机串
                val nonceStr = jsonObj.getString("noncestr")
                //获取时间戳
                val timeStamp = jsonObj.getString("timestamp")
                //获取签名
                val sign = jsonObj.getString("sign")


                // Payload values are copied one to one into the PayReq; the "packageStr" key
                // supplies packageValue.
                val req = PayReq()
                req.appId = appId
                req.partnerId = partnerId
                req.prepayId = prepayId
                req.packageValue = packageStr
                req.nonceStr = nonceStr
                req.timeStamp = timeStamp
                req.sign = sign
                // The API object is built with the appid taken from the payload.
                val api: IWXAPI = WXAPIFactory.createWXAPI(view?.getContext(), appId)
                api.registerApp("YOUR_WECHAT_APP_ID")
                api.sendReq(req)
            }
            TextUtils.equals(step.code, "ALI_PAY") -> {
                try {
                    // Stored before the payment starts so reportPayResult can answer the page. The
                    // payment starts only when the view is a CommWebActivity, and runAlipayPay
                    // later casts the view to Activity. A failure while reading data is printed
                    // and dropped.
                    callbackId = step.callbackId
                    val jsonObj = step.data as JSONObject
                    val sign = jsonObj.getString("sign")
                    if (view is CommWebActivity) {
                        startAlipayPay(sign)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            TextUtils.equals(step.code, "ALIPLAYER") -> {
                try {
                    val jsonObj = step.data as JSONObject
                    // The classId from the payload goes to PageRouter.intentFor, and that page
                    // starts for a result with request code 111.
                    val classId = jsonObj.getString("classId")
                    val context = view!!.getContext()
                    val intent = PageRouter.intentFor(context, classId)
                    view!!.startIntentForResult(intent, 111, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            TextUtils.equals(step.code, "805") -> {
                // Acts only when step.data is an OpenApp. If its package is missing, webUrl opens.
                // Otherwise appUrl is tried first, and webUrl is the fallback when no activity
                // handles appUrl. A toast appears when neither can be opened.
                if (step.data is OpenApp) {
                    val openApp = step.data as OpenApp
                    val browserIntent = Intent(Intent.ACTION_VIEW)

                    val targetPackage = openApp.packageName

                    if (!isPackageInstalled(targetPackage)) {
                        browserIntent.data = Uri.parse(openApp.webUrl)
                        try {
                            view!!.openIntent(browserIntent, false)
                        } catch (e: ActivityNotFoundException) {
                            view?.showToast(R.string.no_browser_installed)
                        }
                        return
                    }

                    browserIntent.data = Uri.parse(openApp.appUrl)
                    try {
                        view!!.openIntent(browserIntent, false)
                    } catch (e: ActivityNotFoundException) {
                        browserIntent.data = Uri.parse(openApp.webUrl)
                        try {
                            view!!.openIntent(browserIntent, false)
                        } catch (e: ActivityNotFoundException) {
                            view?.showToast(R.string.no_browser_installed)
                        }
                    }
                }
            }
        }
    }

    private fun ignoreStepError(e: Throwable) {

    }

    /**
     * The version string from the model goes unchanged to the page's callback. On error the
     * callback is not invoked.
     */
    override fun getAppInfo(data: String, callback: JsCallback) {
        addSubscription(
            model.getVersion(data)
                .subscribe({
                    callbackString(callback, it)
                }, {
                    ignoreStringError(it)
                })
        )
    }

    private fun callbackString(callback: JsCallback, s: String) {
        callback.onResult(s)
    }

    private fun ignoreStringError(t: Throwable?) {

    }

    //调取支付宝授权
    override fun autonymAli(data: String, callback: JsCallback) {
        // Starts a chain. The requestApi response goes to onAuthInfoResponse, which either starts
        // the Alipay auth with the returned info string or reports the server's code directly. The
        // outcome reaches reportAuthResult, whose reply goes to the web function named by
        // model.apiComplete. A failed request only hides the loading indicator.
        view?.showLoading("")
        addSubscription(model.requestApi(data)
            .subscribe({
                onAuthInfoResponse(it)
            }, { hideLoadingOnAuthError(it) })
        )
    }

    // 支付宝授权
    fun startAlipayAuth(info: String) {
        // runAlipayAuth runs on an io thread, and the result map is delivered on the main thread,
        // where onAlipayAuthResult works with the model and view. Errors are dropped.
        val subscription = Observable.create<Map<String, String>> { emitter ->
            runAlipayAuth(info, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onAlipayAuthResult(result)
            }, { throwable ->
                ignoreAlipayAuthError(throwable)
            }
            )
        addSubscription(subscription)
    }

    private fun runAlipayAuth(info: String, emitter: ObservableEmitter<Map<String, String>>) {
        // The view must be an Activity. A failing cast thrown inside Observable.create goes to the
        // error handler.
        val authTask = AuthTask(view as Activity)
        val result = authTask.authV2(info, true)
        // Emits only while subscribed, so a disposed subscription gets no late result.
        if (!emitter.isDisposed) {
            emitter.onNext(result)
            emitter.onComplete()
        }
    }

    private fun onAlipayAuthResult(result: Map<String, String>) {
        var desc = ""
        var status = "2"
        var code = ""
        // "9000" maps to status "1" with the auth code; "6001" maps to "3"; anything else,
        // including a missing key, maps to "2" with an empty code. For "9000" the result is split
        // on "&" and the first item starting with "auth_code=" supplies the code, so
        // "success=true&auth_code=abc&user_id=1" gives "abc".
        when (result["resultStatus"]) {
            "9000" -> {
                val authInfoStr = result["result"]
                val infoArr = authInfoStr?.split("&")
                for (item in infoArr!!) {
                    if (item.startsWith("auth_code=")) {
                        code = item.substringAfter("auth_code=")
                        break
                    }
                }
                desc = "支付宝授权成功"
                status = "1"
            }
            "6001" -> {
                desc = "用户取消支付宝授权"
                status = "3"
            }
            else -> {
                desc = "支付宝授权失败"
                status = "2"
            }
        }
        reportAuthResult(status, desc, code)
    }

    private fun ignoreAlipayAuthError(throwable: Throwable) {}
    /**
     * Expects code, msg and a data object holding infoStr, orderNo and verifyId. Both ids are
     * stored before the code check, so later reports carry them. Only code "200" with a non-empty
     * infoStr starts the auth; otherwise the server's code and msg are reported as status and
     * message. A missing key lands in the catch and reports status "2". Keys read before the
     * failure have already updated the fields.
     */
    private fun onAuthInfoResponse(jsonObject: JSONObject) {
        view?.hideLoading()
        try {
            val code = jsonObject.getString("code")
            val msg = jsonObject.getString("msg")
            val result = jsonObject.getJSONObject("data")
            val str = result.getString("infoStr")
            orderNo = result.getString("orderNo")
            verifyId = result.getString("verifyId")
            if (code == "200") {
                if (str.length > 0) {
                    startAlipayAuth(str)
                    return
                }
            }
            reportAuthResult(code, msg, "")
        } catch (e: Exception) {
            reportAuthResult("2", "请求支付宝授权失败", "")
        }
    }

    private fun hideLoadingOnAuthError(t: Throwable) {
        view?.hideLoading()
    }

    /**
     * Hides loading and answers with Base64Codec-encoded JSON: {"result":"1"} on success,
     * {"result":"0"} otherwise. The value is a string, not a number.
     */
    private fun onBooleanResult(callback: JsCallback, success: Boolean) {
        view?.hideLoading()
        callback.onResult(Base64Codec.encode("{\"result\":\"${if (success) 1 else 0}\"}"))
    }

    /**
     * Any error is answered as result 0, so the page always receives a reply.
     */
    private fun hideLoadingOnBooleanError(callback: JsCallback, t: Throwable?) {
        onBooleanResult(callback, false)
    }


    override fun didLogin(data: String, callback: JsCallback) {
        view?.showLoading("")
        addSubscription(
            model.login(data)
                .subscribe({
                    onBooleanResult(callback, it)
                }, {
                    hideLoadingOnBooleanError(callback, it)
                })
        )
    }

    //回调服务器
    fun reportAuthResult(
        status: String,
        message: String,
        code: String
    ) {
        // Sends the status, message and code together with the stored orderNo and verifyId. It
        // also runs directly with the server's code when no auth is started.
        addSubscription(
            model.submitVerify(status, message, code, orderNo, verifyId)
                .subscribe({
                    onVerifyReported(it)
                }, {
                    ignoreVerifyReportError(it)
                })
        )
    }

    private fun onVerifyReported(result: String) {
        // The reply reaches the page only when model.apiComplete names a web function; otherwise
        // it is dropped.
        val verifyComplete = model.apiComplete
        if (verifyComplete != null) {
            view?.callWebFunctionWithData(verifyComplete, result)
        }
    }

    private fun ignoreVerifyReportError(t: Throwable?) {

    }

    /**
     * Uses the same threading as startAlipayAuth, with PayTask.payV2. Unlike the auth path, an
     * error here is reported as a failed payment that carries the error's message.
     */
    fun startAlipayPay(data: String) {
        val subscription = Observable.create<Map<String, String>> { emitter ->
            runAlipayPay(data, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onAlipayPayResult(result)
            }, { throwable ->
                onAlipayPayError(throwable)
            }
            )
        addSubscription(subscription)
    }

    private fun runAlipayPay(data: String, emitter: ObservableEmitter<Map<String, String>>) {
        val payTask = PayTask(view as Activity)
        val result = payTask.payV2(data, true)
        if (!emitter.isDisposed) {
            emitter.onNext(result)
            emitter.onComplete()
        }
    }

    /**
     * "9000" maps to status "1", "6001" to "3", and anything else, including a missing
     * resultStatus, to "2".
     */
    private fun onAlipayPayResult(result: Map<String, String>) {
        var desc = ""
        var status = "2"
        var orderId = ""
        when (result["resultStatus"]) {
            "9000" -> {
                orderId = result["resultStatus"] ?: ""
                desc = "支付成功"
                status = "1"
            }
            "6001" -> {
                orderId = result["resultStatus"] ?: ""
                desc = "取消支付宝支付"
                status = "3"
            }
            else -> {
                orderId = result["resultStatus"] ?: ""
                desc = "支付失败"
                status = "2"
            }
        }
        reportPayResult(status, orderId, desc)
    }

    private fun onAlipayPayError(throwable: Throwable) {
        // localizedMessage may be null, and an empty string is sent then.
        val desc = throwable.localizedMessage ?: ""
        reportPayResult("2", "", desc)
    }

    fun reportPayResult(
        status: String,
        orderNo: String,
        msg: String
    ) {
        // Without a stored callbackId nothing is posted, so a result that arrives with no pending
        // ALI_PAY step is dropped. The orderNo parameter shadows the field of the same name, so
        // the stored auth orderNo is not sent from here.
        if (callbackId.isNullOrEmpty()) {
            return
        }
        addSubscription(
            model.postPayResult(status, orderNo, msg)
                .subscribe({
                    onOrderCallback(it)
                }, {
                    ignoreOrderError(it)
                })
        )
    }

    private fun onOrderCallback(s: String) {
        view?.callWebFunctionWithData(callbackId!!, s)
    }

    private fun ignoreOrderError(t: Throwable?) {

    }

    /**
     * The model loads an AppConfig from the payload, and on success the view reapplies its title
     * style. Errors are ignored, and the callback is never used.
     */
    override fun setHeader(data: String, callback: JsCallback) {
        addSubscription(
            model.loadConfig(data)
                .subscribe({
                    applyHeader(it)
                }, {
                    ignoreHeaderError(it)
                })
        )
    }

    private fun applyHeader(config: AppConfig) {
        view?.applyTitleStyle()
    }

    private fun ignoreHeaderError(t: Throwable?) {

    }

    override fun pageBack(data: String, callback: JsCallback) {
        addSubscription(
            model.parseVerify(data)
                .subscribe({
                    this.handlePageBack(it)
                }, {
                    ignorePageBackError(it)
                })
        )
    }

    /**
     * Invalid info only closes the page. For valid info, a view that can return a result finishes
     * with an Intent carrying url, function name, params and delayed=true. The receiver must read
     * the same key strings, including "extra_key_parmas_str". Otherwise the page closes, this
     * presenter registers with ActivityStack, and the current stack entry is asked to open the
     * url.
     */
    private fun handlePageBack(info: VerifyInfo) {
        if (info.valid) {
            if (view!!.canReturnResult()) {
                val result = Intent()
                result.putExtra("extra_key_url", info.url)
                result.putExtra("extra_key_func_name", info.functionName)
                result.putExtra("extra_key_parmas_str", info.paramsStr)
                result.putExtra("extra_key_delayed", true)
                view?.finishWithResult(result)
            } else {
                view?.finishPage()
                // current() is cast with as?, so no url opens when the current entry is not a
                // BridgeContract.Presenter.
                ActivityStack.register(this)
                (ActivityStack.current() as? BridgeContract.Presenter)?.view?.openUrl(
                    info.url,
                    true
                )
            }
        } else {
            view?.finishPage()
        }
    }

    private fun ignorePageBackError(t: Throwable?) {

    }

    /**
     * The model turns the payload into a SessionInfo, and handleCameraEvent picks camera or
     * gallery from its type and action.
     */
    override fun callCamera(data: String, callback: JsCallback) {
        addSubscription(
            model.loadSession(data)
                .subscribe({
                    handleCameraEvent(it)
                }, {
                    ignoreCameraEventError(it)
                })
        )
    }

    private fun ignoreCameraEventError(t: Throwable?) {

    }

    /**
     * FRONT, BACK and HAND pass 1, 2 and 3 to CameraLauncher or pickImage. Camera requests use
     * 258, 259 and 260, and gallery picks use 265, 272 and 273. FRONT skips when isFrontImageReady
     * is set, BACK when isSignImageReady is set, and HAND when isBackImageReady is set. An unknown
     * type or action does nothing.
     */
    private fun handleCameraEvent(session: SessionInfo) {
        when {
            "FRONT" == session.type -> {
                // 摄像头拍摄、相册选择, 人像面
                if ("TAKE" == session.action) {
                    // 拍照
                    if (!model.isFrontImageReady) {
                        val intent = CameraLauncher.intentFor(
                            view!!.getContext(),
                            1
                        )
                        view!!.startIntentForResult(intent, 258, false)
                    }
                } else if ("SELECT" == session.action) {
                    // 相册
                    if (!model.isFrontImageReady) {
                        view!!.pickImage(
                            1,
                            265
                        )
                    }
                }
            }
            "BACK" == session.type -> {
                // 摄像头拍摄、相册选择, 国徽面
                if ("TAKE" == session.action) {
                    // 拍照
                    if (!model.isSignImageReady) {
                        val intent = CameraLauncher.intentFor(
                            view!!.getContext(),
                            2
                        )
                        view!!.startIntentForResult(intent, 259, false)
                    }
                } else if ("SELECT" == session.action) {
                    // 相册
                    if (!model.isSignImageReady) {
                        view!!.pickImage(
                            2,
                            272
                        )
                    }
                }
            }
            "HAND" == session.type -> {
                // 摄像头拍摄、相册选择, 手持面
                if ("TAKE" == session.action) {
                    // 拍照
                    if (!model.isBackImageReady) {
                        val intent = CameraLauncher.intentFor(
                            view!!.getContext(),
                            3
                        )
                        view!!.startIntentForResult(intent, 260, false)
                    }
                } else if ("SELECT" == session.action) {
                    // 相册
                    if (!model.isBackImageReady) {
                        view!!.pickImage(
                            3,
                            273
                        )
                    }
                }
            }
        }
    }

    /**
     * Maps the request code to an upload type: 1, 265 map to "1"; 2, 272, 259 to "2"; 3, 273, 260
     * to "3". Anything else, including 258 from the FRONT camera, falls back to "1". A HAND
     * gallery pick, request code 273, uploads as type "3".
     */
    override fun handleRequestResult(requestCode: Int) {
        view?.showLoading("正在上传图片，请稍后...")

        val type: String = when (requestCode) {
            1, 265 -> "1"
            2, 272, 259 -> "2"
            3, 273, 260 -> "3"
            else -> "1"
        }
        addSubscription(
            model.uploadImage(type)
                .subscribe({
                    showUploadedThumb(requestCode, it)
                }, {
                    onUploadStartError(it)
                })
        )
    }

    /**
     * The thumbnail is prepared only after the upload succeeds. The upload result is carried along
     * so both reach onImageUploaded together, and loading stays visible until this second step
     * ends.
     */
    private fun showUploadedThumb(requestCode: Int, uploadResult: String) {
        addSubscription(
            model.prepareImage(requestCode)
                .subscribe({
                    onImageUploaded(uploadResult, it)
                }, {
                    onImageUploadError(it)
                })
        )
    }

    /**
     * Shows the thumbnail first, then passes the upload result to the web function
     * model.apiComplete when one is set.
     */
    private fun onImageUploaded(uploadResult: String, thumbData: String?) {
        view?.hideLoading()
        view?.setThumbPic(thumbData)
        val apiComplete = model.apiComplete
        if (apiComplete != null) {
            view!!.callWebFunctionWithData(apiComplete, uploadResult)
        }
    }

    private fun onImageUploadError(t: Throwable?) {
        view?.hideLoading()
        view?.showToast("图片上传失败")
    }

    /**
     * A failed upload shows the same toast as a failed thumbnail step.
     */
    private fun onUploadStartError(t: Throwable?) {
        view?.hideLoading()
        view?.showToast("图片上传失败")
    }

    /**
     * Answers the page with the model's user info string, or with an empty string on any error, so
     * the page always receives a reply.
     */
    override fun getUserInfo(data: String, callback: JsCallback) {
        addSubscription(
            model.fetchUserInfo(data)
                .subscribe({
                    callbackStringValue(callback, it)
                }, {
                    callbackEmptyOnValueError(callback, it)
                })
        )
    }

    private fun callbackStringValue(callback: JsCallback, s: String) {
        callback.onResult(s)
    }

    private fun callbackEmptyOnValueError(callback: JsCallback, t: Throwable?) {
        callback.onResult("")
    }

    /**
     * Follows the same pattern as getUserInfo, using model.getAuthInfo.
     */
    override fun getAuth(data: String, callback: JsCallback) {
        addSubscription(
            model.getAuthInfo(data)
                .subscribe({
                    callbackStringResult(callback, it)
                }, {
                    callbackEmptyOnError(callback, it)
                })
        )
    }

    private fun callbackStringResult(callback: JsCallback, s: String) {
        callback.onResult(s)
    }

    private fun callbackEmptyOnError(callback: JsCallback, t: Throwable?) {
        callback.onResult("")
    }

}
