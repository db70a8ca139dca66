/*
 * Hosts a bridge-enabled web page and connects its named JavaScript handlers to the presenter,
 * which answers through BridgeContract.View callbacks such as openUrl, pickImage, applyTitleStyle
 * and finishWithResult. Startup reads intent extras to style the title bar and choose the first
 * visible state, registers every handler and loads the URL only when a network is connected. A
 * single state integer decides which overlay (loading, error, under-construction) or the web view
 * is visible, and calls into the page are retried every 300 ms while that state is loading. Image
 * picks, downloads and activity results are turned into files or presenter calls, and teardown
 * runs once, from onPause when finishing or from onDestroy.
 */
package com.draranex.train.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.draranex.frame.base.web.BridgeWebView
import com.draranex.train.R
import com.draranex.train.base.AbsBaseActivity
import com.draranex.train.util.DownloadBroadcastReceiver

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

import bridge.BridgeCallback
import contract.BridgeContract
import helper.TitleBuilder
import helper.WebViewHelper
import jsbridge.JsBridgePresenter
import statusbar.StatusBarUtils
import storage.ImageStore

class CommWebActivity : AbsBaseActivity<BridgeContract.View, BridgeContract.Presenter>(), BridgeContract.View {

    /**
     * Runnable that re-enters callWebFunction later, holding the activity only weakly so a pending
     * post does not keep a finished activity alive. If the activity has been collected, run does
     * nothing. Because callWebFunction reposts another instance while the state is still loading,
     * one delayed call can repeat every 300 ms until the state changes.
     */
    class DelayedCallback(
        activity: CommWebActivity,
        private val action: String,
        private val data: String?
    ) : Runnable {
        private val activityRef: WeakReference<CommWebActivity> = WeakReference(activity)

        override fun run() {
            activityRef.get()?.callWebFunction(action, data)
        }
    }

    /**
     * True when initData received a saved-state bundle; setupViews then appends activeFlag=true to
     * the URL it loads.
     */
    private var restored: Boolean = false
    /**
     * When set, suppresses the refresh-on-resume reload once; onResume clears it every time it
     * runs.
     */
    private var skipReload: Boolean = false
    private var downloadManager: DownloadManager? = null
    /**
     * Time of the last back press at task root, used for the 2000 ms double-press check in
     * onBackPressed.
     */
    private var lastBackPressTime: Long = 0
    private lateinit var titleBuilder: TitleBuilder
    private var networkErrorView: View? = null
    private var loadingView: View? = null
    private var underConstructionView: View? = null
    /**
     * Set from the under-construction bit of extra_key_flag; when true, setupViews registers no
     * handlers and loads nothing.
     */
    private var showUnderConstruction: Boolean = false
    /**
     * Lookup cache for findCachedView, keyed by view id; only non-null results are stored, so a
     * missing view is looked up again on the next call.
     */
    private var cachedViews: MutableMap<Int, View?> = LinkedHashMap()
    /**
     * Current display state, one of the STATE_ constants; -1 means nothing has been shown yet, so
     * the first showState call hides no previous view.
     */
    private var state: Int = -1
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Image slot chosen by the latest pickImage call (1, 2 or 3); handlePickedImage uses it to
     * pick the destination file and passes it to the presenter.
     */
    private var pickType = 1
    private val downloadReceiver = DownloadBroadcastReceiver()
    /**
     * Guards the download-complete receiver so it is registered at most once and unregistered in
     * onDestroy only if it was registered.
     */
    private var receiverRegistered = false
    /**
     * Makes cleanupWeb idempotent, since both onPause (when finishing) and onDestroy call it.
     */
    private var cleanedUp = false

    override val layoutId: Int get() = R.layout.activity_web

    /**
     * Detaches the presenter before releasing resources and the web view, so no presenter callback
     * reaches a released view. The flag is set after the block, so the second call from onDestroy
     * skips all three steps.
     */
    private fun cleanupWeb() {
        if (!cleanedUp) {
            presenter.detachView()
            releaseResources()
            WebViewHelper.release(findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView)
        }
        cleanedUp = true
    }

    override fun createPresenter(): BridgeContract.Presenter = JsBridgePresenter()

    override fun initTitleBar() {
        // initTitleBar has to run before setupViews, because handleIntentExtras uses the lateinit
        // titleBuilder and would throw if it had not been assigned.
        titleBuilder = TitleBuilder(this)
        titleBuilder.setLeftClickListener { onBackClick(this, it) }
    }

    override fun initData(bundle: Bundle?) {
        // Sets up the web view before setupViews registers handlers on it and loads the page.
        WebViewHelper.setUp(findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView)
        restored = bundle != null
    }

    override fun setupViews() {
        // Extras are applied first, so the first visible state and the title bar style are in
        // place before any page loads.
        handleIntentExtras(intent)
        if (showUnderConstruction) return

        val webViewCompat = findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView
        // Each name is what page script calls through the bridge; the lambda passes the request
        // data and the reply callback to the matching private handler.
        webViewCompat.registerHandler("pageJump") { data, callback -> onPageJump(this, data, callback) }
        webViewCompat.registerHandler("pageBack") { data, callback -> onPageBack(this, data, callback) }
        webViewCompat.registerHandler("handlerError") { data, callback -> onHandlerError(this, data, callback) }
        webViewCompat.registerHandler("webViewLoading") { data, callback -> onWebViewLoading(this, data, callback) }
        webViewCompat.registerHandler("setHeader") { data, callback -> onSetHeader(this, data, callback) }
        webViewCompat.registerHandler("pageReload") { data, callback -> onPageReload(this, data, callback) }
        webViewCompat.registerHandler("getUserInfo") { data, callback -> onGetUserInfo(this, data, callback) }
        webViewCompat.registerHandler("getAuth") { data, callback -> onGetAuth(this, data, callback) }
        webViewCompat.registerHandler("callCamera") { data, callback -> onCallCamera(this, data, callback) }
        webViewCompat.registerHandler("autonymAli") { data, callback -> onAutonymAli(this, data, callback) }
        webViewCompat.registerHandler("checkUpdate") { data, callback -> onCheckUpdate(this, data, callback) }
        webViewCompat.registerHandler("didLogin") { data, callback -> onDidLogin(this, data, callback) }
        webViewCompat.registerHandler("share") { data, callback -> onShare(this, data, callback) }
        webViewCompat.registerHandler("getAppInfo") { data, callback -> onGetAppInfo(this, data, callback) }
        webViewCompat.registerHandler("downloadFile") { data, callback -> onDownloadFile(this, data, callback) }
        webViewCompat.registerHandler("loginToMingYuan") { data, callback -> onLoginToThirdParty(this, data, callback) }
        webViewCompat.registerHandler("openWechatCustomerServiceChat") { data, callback -> onOpenWechatChat(this, data, callback) }
        webViewCompat.registerHandler("openBrowser") { data, callback -> onOpenBrowser(this, data, callback) }

        // Downloads that the web view cannot show are routed to onDownloadRequest, which either
        // enqueues them or hands the URL to another app.
        webViewCompat.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            onDownloadRequest(this, url, userAgent, contentDisposition, mimeType, contentLength)
        }

        var url = intent.getStringExtra("extra_key_url") ?: ""
        // When this activity is the task root there is no screen to go back to, so a fresh title
        // builder is made with the left button hidden.
        if (isTaskRoot) titleBuilder = TitleBuilder(this).setLeftVisibility(View.GONE)

        // A recreated activity marks its reload by adding a query parameter with the correct
        // separator: page?a=1 becomes page?a=1&activeFlag=true, and page becomes
        // page?activeFlag=true.
        if (restored) {
            val separator = if (url.indexOf("?") > 0) "&" else "?"
            url += "${separator}activeFlag=true"
        }
        // Without a network nothing is loaded, and the page stays in whatever state
        // handleIntentExtras chose.
        if (isNetworkConnected() && !TextUtils.isEmpty(url)) webViewCompat.loadUrl(url)
    }

    /**
     * Builds a file name from the filename= part of Content-Disposition, with a .doc or .docx name
     * replaced by a fixed prefix, the current millis and the same extension. Any other case leaves
     * the name null, and the URL is opened in another app instead of being downloaded.
     */
    private fun onDownloadRequest(activity: CommWebActivity, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        var fileName: String? = null
        if (!contentDisposition.isNullOrEmpty()) {
            // Splitting on ';' and stripping quotes turns attachment; filename="a.docx" into
            // ["attachment", "filename=a.docx"].
            val params = contentDisposition.split(";").map { it.trim().replace("\"", "") }
            val filenameParam = params.firstOrNull { it.startsWith("filename=") }
            if (filenameParam != null) {
                // The .doc test comes first but cannot catch a .docx name, because ".docx" does
                // not end with ".doc".
                fileName = if (filenameParam.endsWith(".doc")) {
                    "培训_" + System.currentTimeMillis() + ".doc"
                } else if (filenameParam.endsWith(".docx")) {
                    "培训_" + System.currentTimeMillis() + ".docx"
                } else if (filenameParam.endsWith(".apk")) {
                    // For an APK the name after filename= is kept, for example
                    // filename=files/app.apk gives app.apk; a value ending in '/' gives null and
                    // falls through to opening the URL.
                    val splits = filenameParam.split("filename=")
                    if (splits.size > 1) {
                        val lastPart = splits.last()
                        if (lastPart.contains("/")) {
                            // Keep only the part after the last '/', if anything follows it
                            val nameStart = lastPart.lastIndexOf('/') + 1
                            if (lastPart.length > nameStart) lastPart.substring(nameStart) else null
                        } else {
                            splits.last()
                        }
                    } else null
                } else null
            }
        }
        // Unmatched extensions, an empty header or no filename= parameter all end up here as a
        // VIEW intent with the BROWSABLE category.
        if (fileName == null) {
            val intent = Intent("android.intent.action.VIEW")
            intent.addCategory("android.intent.category.BROWSABLE")
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } else {
            val uri = Uri.parse(url)
            activity.downloadManager = activity.context.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(uri).apply {
                setTitle(fileName)
                setVisibleInDownloadsUi(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setMimeType(mimeType)
                setDescription(fileName)
                // The file goes to the public Downloads directory under the computed name, and a
                // notification is shown on completion.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            activity.downloadManager!!.enqueue(request)
            // Registered lazily on the first real download, so activities that never download
            // never hold a receiver.
            if (!activity.receiverRegistered) {
                activity.registerReceiver(activity.downloadReceiver, IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"))
                activity.receiverRegistered = true
            }
        }
    }

    private fun onOpenBrowser(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.openBrowser(data)
    }

    private fun onOpenWechatChat(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.openWechatCustomerServiceChat(data)
    }

    private fun onLoginToThirdParty(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.loginToThirdParty(data)
    }

    private fun onDownloadFile(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.downloadFile(data, callback)
    }

    private fun onGetAppInfo(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.getAppInfo(data, callback)
    }

    private fun onShare(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.share(data)
    }

    private fun onDidLogin(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.didLogin(data, callback)
    }

    private fun onCheckUpdate(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.checkUpdate()
    }

    private fun onAutonymAli(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.autonymAli(data, callback)
    }

    private fun onCallCamera(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.callCamera(data, callback)
    }

    private fun onGetAuth(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.getAuth(data, callback)
    }

    private fun onPageJump(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.pageJump(data, callback)
    }

    private fun onPageBack(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.pageBack(data, callback)
    }

    private fun onHandlerError(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        // Shows the error overlay and binds its retry text each time an error is reported; the
        // overlay view is inflated on first use by showState.
        activity.showState(STATE_ERROR)
        activity.findViewById<View>(R.id.textView_sdk_network_error).setOnClickListener { onRetryClick(activity, it) }
    }

    /**
     * Reloads the page and goes back to the loading overlay; the page is expected to report
     * webViewLoading again to show the web view.
     */
    private fun onRetryClick(activity: CommWebActivity, view: View) {
        (activity.findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).reload()
        activity.showState(STATE_LOADING)
    }

    /**
     * Bridge handlers may run off the main thread, and view visibility must change on it, so the
     * state change is posted to the UI thread when needed.
     */
    private fun onWebViewLoading(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        if (activity.isMainThread()) {
            activity.showState(STATE_WEB_VIEW)
        } else {
            activity.runOnUiThread { activity.showState(STATE_WEB_VIEW) }
        }
    }

    private fun onSetHeader(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.setHeader(data, callback)
    }

    private fun onPageReload(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.pageReload(data)
    }

    private fun onGetUserInfo(activity: CommWebActivity, data: String, callback: BridgeCallback) {
        activity.presenter.getUserInfo(data, callback)
    }

    private fun onBackClick(activity: CommWebActivity, view: View) {
        activity.onBackPressed()
    }

    /**
     * Runs the page handler named by the header's right button action, with no data and no reply
     * callback; nothing happens if there is no header info or the action is empty.
     */
    private fun onTitleRightAction(activity: CommWebActivity, view: View) {
        val titleInfo = activity.presenter.getHeaderInfo()?.rightButton
        if (titleInfo != null && !TextUtils.isEmpty(titleInfo.action)) {
            val webViewCompat = activity.findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView
            webViewCompat.callHandler(titleInfo.action!!, null, null)
        }
    }

    /**
     * Identical in effect to onTitleRightAction, and bound when the right button shows the switch
     * icon.
     */
    private fun onTitleSwitchAction(activity: CommWebActivity, view: View) {
        val titleInfo = activity.presenter.getHeaderInfo()?.rightButton
        if (titleInfo != null && !TextUtils.isEmpty(titleInfo.action)) {
            val webViewCompat = activity.findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView
            webViewCompat.callHandler(titleInfo.action!!, null, null)
        }
    }

    /**
     * Identical in effect to onTitleRightAction, and bound when the right button shows text.
     */
    private fun onTitleRightTextAction(activity: CommWebActivity, view: View) {
        val titleInfo = activity.presenter.getHeaderInfo()?.rightButton
        if (titleInfo != null && !TextUtils.isEmpty(titleInfo.action)) {
            val webViewCompat = activity.findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView
            webViewCompat.callHandler(titleInfo.action!!, null, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume only when bit 1 of extra_key_flag is set, for example flags 5 or
        // 1, and skipReload is not set.
        if (!skipReload && intent.getIntExtra("extra_key_flag", 0) and FLAG_REFRESH_ON_RESUME > 0) {
            (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).reload()
        }
        skipReload = false
    }

    override fun onDestroy() {
        // Unregistering before cleanup pairs with the one-time registration in onDownloadRequest.
        if (receiverRegistered) unregisterReceiver(downloadReceiver)
        cleanupWeb()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Cleaning up while finishing releases the web view early; the cleanedUp flag keeps
        // onDestroy from repeating it.
        if (isFinishing) cleanupWeb()
    }

    override fun finishPage() = finish()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads (the resume flag, canReturnResult) see the new
        // extras; the page itself is not reloaded here.
        setIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only RESULT_OK results are routed by request code; a result code of 1 is treated
        // separately as a pay result.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_REFRESH -> (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).reload()
                // Image picker request codes
                REQUEST_CODE_PICK_IMAGE, 272, 273 -> handlePickedImage(intent)
                // A result carrying a URL is loaded in this page, waiting 200 ms when the result
                // asks for a delay.
                257 -> {
                    val url = intent?.getStringExtra("extra_key_url")
                    if (url != null) {
                        openUrl(url, intent.getBooleanExtra("extra_key_delayed", false))
                    }
                }
                // These request codes are passed straight to the presenter.
                258, 259, 260 -> presenter.handleRequestResult(requestCode)
            }
        } else if (resultCode == 1) {
            val payResultCode = intent?.getStringExtra("wechat_pay_result_code")
            // The pay result code is read from the result intent and handed to the presenter.
            presenter.onWechatPayResult(payResultCode!!)
        }
    }

    /**
     * Decodes the picked image, halves it, writes it as JPEG to a temp file, then renames it to
     * the file for the current pickType. Any decode, write or rename failure shows a message and
     * returns before the presenter is told. A pickType other than 1, 2 or 3 leaves the image in
     * the temp file but still notifies the presenter.
     */
    private fun handlePickedImage(intent: Intent?) {
        val imageUri = intent?.data
        if (imageUri != null) {
            val contentResolver = contentResolver
            val tempFile = ImageStore.tempFile()
            try {
                val originalBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                if (originalBitmap != null) {
                    // Halving uses integer division: 4000x3000 becomes 2000x1500, and an odd 4001
                    // width becomes 2000.
                    val scaledBitmap = scaleBitmap(originalBitmap, originalBitmap.width / 2, originalBitmap.height / 2)
                    // The original is recycled as soon as the scaled copy exists, to free its
                    // pixel memory before the file write.
                    originalBitmap.recycle()
                    val outputStream = FileOutputStream(tempFile)
                    // Quality 100 keeps JPEG compression at its highest quality setting; the size
                    // saving comes only from the halved dimensions.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()

                    // Move the scaled image to the file that belongs to the picked slot
                    when (pickType) {
                        1 -> {
                            val targetFile = ImageStore.frontFile()
                            // Deleting an existing target first matters because File.renameTo can
                            // fail when the destination exists.
                            if (targetFile.exists()) targetFile.delete()
                            try {
                                // A failed rename is turned into an IOException carrying the
                                // target path, so the user sees which file could not be written.
                                if (!tempFile.renameTo(targetFile)) throw IOException(targetFile.path)
                            } catch (e: Exception) {
                                showMessage(e.localizedMessage)
                                return
                            }
                        }
                        2 -> {
                            val targetFile = ImageStore.signFile()
                            if (targetFile.exists()) targetFile.delete()
                            try {
                                if (!tempFile.renameTo(targetFile)) throw IOException(targetFile.path)
                            } catch (e: Exception) {
                                showMessage(e.localizedMessage)
                                return
                            }
                        }
                        3 -> {
                            val targetFile = ImageStore.backFile()
                            if (targetFile.exists()) targetFile.delete()
                            try {
                                if (!tempFile.renameTo(targetFile)) throw IOException(targetFile.path)
                            } catch (e: Exception) {
                                showMessage(e.localizedMessage)
                                return
                            }
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                showMessage(e.localizedMessage)
                return
            } catch (e: IOException) {
                showMessage(e.localizedMessage)
                return
            }
            // Only reached when every step succeeded, and it tells the presenter which slot now
            // has a fresh image.
            presenter.handleRequestResult(pickType)
        }
    }

    /**
     * Defaults to true when the caller did not say whether this page may return a result.
     */
    override fun canReturnResult(): Boolean = intent.getBooleanExtra("extra_key_can_result", true)

    private fun handleIntentExtras(intent: Intent?) {
        if (intent == null) return
        var flags = intent.getIntExtra("extra_key_flag", 0)

        // The under-construction bit takes priority: flags 6 shows the under-construction overlay
        // and ignores the force-back bit.
        showUnderConstruction = flags and FLAG_UNDER_CONSTRUCTION > 0
        if (!showUnderConstruction) {
            // With the force-back bit the web view is shown at once, with no loading overlay, and
            // the left button is given back text.
            if (flags and FLAG_FORCE_SHOW_BACK > 0) {
                showState(STATE_WEB_VIEW)
                titleBuilder.setLeftTextRes(R.string.back)
            } else {
                showState(STATE_LOADING)
            }
        } else {
            showState(STATE_UNDER_CONSTRUCTION)
            titleBuilder.setLeftTextRes(R.string.back)
        }

        intent.getStringExtra("extra_key_title")?.let {
            if (!TextUtils.isEmpty(it)) titleBuilder.setTitle(it)
        }

        intent.getStringExtra("extra_key_front_color")?.let { color ->
            if (!TextUtils.isEmpty(color)) {
                // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a
                // bad color extra fails here.
                val colorInt = Color.parseColor(color)
                titleBuilder.setLeftTextColor(colorInt).setTitleColor(colorInt).setRightTextColor(colorInt)
            }
        }

        intent.getStringExtra("extra_key_back_color")?.let { color ->
            if (!TextUtils.isEmpty(color)) {
                val colorInt = Color.parseColor(color)
                val hsv = FloatArray(3)
                // The HSV value channel measures brightness: #FFFFFF gives 1.0 and gets a dark
                // status bar with a black back arrow, while #333333 gives 0.2 and gets a white
                // arrow.
                Color.RGBToHSV(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt), hsv)
                if (hsv[2] > 0.5f) {
                    setStatusBarDark(colorInt)
                    titleBuilder.setBackgroundColor(colorInt).setLeftVisibility(View.VISIBLE).setLeftDrawableRes(R.drawable.selector_bg_title_black_back)
                } else {
                    StatusBarUtils.setStatusBarColor(this, colorInt)
                    titleBuilder.setBackgroundColor(colorInt).setLeftVisibility(View.VISIBLE).setLeftDrawableRes(R.drawable.selector_bg_title_white_back)
                }
            }
        }

        // The header is shown unless the caller passes false explicitly.
        if (intent.getBooleanExtra("extra_key_show_header", true)) {
            titleBuilder.setTitleBarVisibility(View.VISIBLE)
        } else {
            titleBuilder.setTitleBarVisibility(View.GONE)
        }
    }

    /**
     * Inflates an overlay without a parent and adds it to the container filling it in both
     * directions, so it covers the web view area.
     */
    private fun addLayoutView(@LayoutRes layoutId: Int): View {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val inflate = layoutInflater.inflate(layoutId, null as ViewGroup?, false)
        (findCachedView(R.id.frameLayout_comm_web_container) as FrameLayout).addView(inflate, params)
        return inflate
    }

    /**
     * Hides the view of the previous state, then shows the view of the new one, inflating each
     * overlay once on first use and keeping it for reuse. For example, going from loading to error
     * hides the loading view and inflates and shows the error layout. The web view state also
     * hides all three overlays, in case one was shown outside this method.
     */
    fun showState(state: Int) {
        getStateView(this.state)?.visibility = View.GONE
        when (state) {
            STATE_WEB_VIEW -> {
                networkErrorView?.visibility = View.GONE
                loadingView?.visibility = View.GONE
                underConstructionView?.visibility = View.GONE
                (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).visibility = View.VISIBLE
            }
            STATE_ERROR -> {
                val view = networkErrorView ?: addLayoutView(R.layout.layout_network_error)
                view.visibility = View.VISIBLE
                networkErrorView = view
            }
            STATE_LOADING -> {
                val view = loadingView ?: addLayoutView(R.layout.layout_loading)
                view.visibility = View.VISIBLE
                loadingView = view
            }
            STATE_UNDER_CONSTRUCTION -> {
                val view = underConstructionView ?: addLayoutView(R.layout.layout_under_construction)
                view.visibility = View.VISIBLE
                underConstructionView = view
            }
        }
        // Stored last, so the next call knows which view to hide; callWebFunction also reads it to
        // decide whether to wait.
        this.state = state
    }

    private fun isNetworkConnected(): Boolean {
        // Returns false when there is no connectivity service or no active network, as well as
        // when the active network is not connected.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = cm?.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    private fun findCachedView(id: Int): View? {
        return cachedViews[id] ?: findViewById<View?>(id)?.also { cachedViews[id] = it }
    }

    override fun pickImage(type: Int, requestCode: Int) {
        pickType = type
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        startActivityForResult(intent, requestCode)
    }

    /**
     * Maps a state to the view that shows it; an overlay that was never inflated gives null, so
     * there is nothing to hide.
     */
    private fun getStateView(stateId: Int): View? {
        return when (stateId) {
            -1 -> null
            STATE_WEB_VIEW -> findCachedView(R.id.bridgeWebView_comm_web)
            STATE_ERROR -> networkErrorView
            STATE_LOADING -> loadingView
            STATE_UNDER_CONSTRUCTION -> underConstructionView
            else -> null
        }
    }

    /**
     * Scales each axis separately by target/current size with filtering; for a 4000x3000 bitmap
     * with w=2000, h=1500 both factors are 0.5.
     */
    private fun scaleBitmap(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val oldW = bitmap.width
        val oldH = bitmap.height
        val matrix = Matrix()
        matrix.postScale(w.toFloat() / oldW, h.toFloat() / oldH)
        return Bitmap.createBitmap(bitmap, 0, 0, oldW, oldH, matrix, true)
    }

    /**
     * While the loading overlay is up the page may not be ready, so the call is retried every 300
     * ms through DelayedCallback; otherwise it is sent at once with no reply callback.
     */
    override fun callWebFunctionWithData(api: String, data: String?) {
        if (state == STATE_LOADING) {
            mainHandler.postDelayed(DelayedCallback(this, api, data), 300)
        } else {
            (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).callHandler(api, data, null)
        }
    }

    /**
     * Same wait-while-loading rule as callWebFunctionWithData, with the handler name fixed to
     * setThumbPic.
     */
    override fun setThumbPic(data: String) {
        if (state == STATE_LOADING) {
            mainHandler.postDelayed(DelayedCallback(this, "setThumbPic", data), 300)
        } else {
            (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).callHandler("setThumbPic", data, null)
        }
    }

    /**
     * The target of DelayedCallback; reposting here is what keeps retrying until the state leaves
     * loading.
     */
    private fun callWebFunction(api: String, data: String?) {
        if (state == STATE_LOADING) {
            mainHandler.postDelayed(DelayedCallback(this, api, data), 300)
        } else {
            (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).callHandler(api, data, null)
        }
    }

    /**
     * Always goes through the main handler, so a load requested from any thread runs on the main
     * thread, after 200 ms when delayed is true.
     */
    override fun openUrl(url: String, delayed: Boolean) {
        val delay = if (delayed) 200L else 0L
        mainHandler.postDelayed({ loadUrlNow(this, url) }, delay)
    }

    /**
     * Shows the loading overlay before loading, so calls to the page made during the load are
     * queued by callWebFunction; load exceptions become a user message.
     */
    private fun loadUrlNow(activity: CommWebActivity, url: String) {
        activity.showState(STATE_LOADING)
        try {
            (activity.findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).loadUrl(url)
        } catch (e: Exception) {
            activity.showMessage(e.localizedMessage)
        }
    }

    override fun finishWithResult(intent: Intent?) {
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun applyTitleStyle() {
        // Without header info from the presenter the title bar is left as the intent extras set
        // it.
        val headerInfo = presenter.getHeaderInfo() ?: return
        var headColor: String = headerInfo.frontColor
        if (!TextUtils.isEmpty(headColor)) {
            val headColorInt = Color.parseColor(headColor)
            titleBuilder.setLeftTextColor(headColorInt).setTitleColor(headColorInt).setRightTextColor(headColorInt)
        }
        val backInfo = headerInfo.leftButton
        if (backInfo != null) {
            // Only "back_white" gives a white arrow; an empty icon hides the left button, and any
            // other icon gives the black arrow.
            if (TextUtils.equals(backInfo.icon, "back_white")) {
                titleBuilder.setLeftVisibility(View.VISIBLE).setLeftDrawable(ContextCompat.getDrawable(this, R.drawable.selector_bg_title_white_back))
            } else if (TextUtils.isEmpty(backInfo.icon)) {
                titleBuilder.setLeftVisibility(View.GONE)
            } else {
                titleBuilder.setLeftVisibility(View.VISIBLE).setLeftDrawable(ContextCompat.getDrawable(this, R.drawable.selector_bg_title_black_back))
            }
            titleBuilder.setLeftText(backInfo.text)
        } else {
            titleBuilder.setLeftVisibility(View.GONE)
        }
        val addInfo = headerInfo.rightButton
        if (addInfo != null) {
            // Right text takes priority over an icon; with no text the text is cleared, and an
            // empty icon hides the button.
            if (!TextUtils.isEmpty(addInfo.text)) {
                titleBuilder.setRightText(addInfo.text).setRightClickListener { onTitleRightTextAction(this, it) }
            } else {
                titleBuilder.setRightText("")
                if (TextUtils.isEmpty(addInfo.icon)) {
                    titleBuilder.setRightVisibility(View.GONE)
                } else {
                    if (TextUtils.equals("switch_icon", addInfo.icon)) {
                        titleBuilder.setRightDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down)).setRightClickListener { onTitleSwitchAction(this, it) }
                    } else {
                        titleBuilder.setRightClickListener { onTitleRightAction(this, it) }
                    }
                }
            }
            // These two icon names only set the drawable, keeping whichever click listener was
            // bound above.
            if (TextUtils.equals(addInfo.icon, "students_title_share")) {
                titleBuilder.setRightDrawable(ContextCompat.getDrawable(this, R.drawable.students_title_share))
            } else if (TextUtils.equals(addInfo.icon, "students_title_screen")) {
                titleBuilder.setRightDrawable(ContextCompat.getDrawable(this, R.drawable.students_title_screen))
            }
            titleBuilder.setRightVisibility(View.VISIBLE)
        } else {
            titleBuilder.setRightVisibility(View.GONE)
        }
        val titleText = headerInfo.title
        titleBuilder.setTitle(titleText)
        // The background branch runs after the left button setup, so its brightness choice of
        // black or white arrow replaces the drawable picked from the left button icon.
        headColor = headerInfo.backgroundColor
        if (!TextUtils.isEmpty(headColor)) {
            val parseColor = Color.parseColor(headColor)
            val hsv = FloatArray(3)
            Color.RGBToHSV(Color.red(parseColor), Color.green(parseColor), Color.blue(parseColor), hsv)
            if (hsv[2] > 0.5f) {
                setStatusBarDark(parseColor)
                titleBuilder.setBackgroundColor(parseColor).setLeftDrawableRes(R.drawable.selector_bg_title_black_back)
            } else {
                StatusBarUtils.setStatusBarColor(this, parseColor)
                titleBuilder.setBackgroundColor(parseColor).setLeftDrawableRes(R.drawable.selector_bg_title_white_back)
            }
        }
        if (headerInfo.showDivider) {
            titleBuilder.setDividerVisibility(View.VISIBLE)
        } else {
            titleBuilder.setDividerVisibility(View.GONE)
        }
    }

    override fun onBackPressed() {
        // At the task root, a second press within 2000 ms sends the user to the home screen
        // instead of finishing: a press at 10000 then at 11500 (gap 1500) leaves, while a gap of
        // 2500 only shows the message again.
        if (isTaskRoot) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis()
                showMessage("再按一次退出示例应用")
            } else {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addCategory(Intent.CATEGORY_HOME)
                startActivity(intent)
            }
        } else {
            val titleInfo = presenter.getHeaderInfo()
            val backInfo = titleInfo?.leftButton
            // When the page set a left button action, back runs that page handler and leaves
            // finishing to the page; otherwise the activity finishes.
            if (backInfo != null && !TextUtils.isEmpty(backInfo.action)) {
                (findCachedView(R.id.bridgeWebView_comm_web) as BridgeWebView).callHandler(backInfo.action, null, null)
            } else {
                finish()
            }
        }
    }

    companion object {
        /**
         * Display states used by showState and getStateView; -1 is left out here and means none.
         */
        private const val STATE_WEB_VIEW = 0
        private const val STATE_ERROR = 1
        private const val STATE_LOADING = 2
        private const val STATE_UNDER_CONSTRUCTION = 3
        /**
         * Bit values tested with 'and' on the extra_key_flag integer, so several can be combined,
         * for example 5 is refresh-on-resume plus under-construction.
         */
        private const val FLAG_REFRESH_ON_RESUME = 1
        private const val FLAG_FORCE_SHOW_BACK = 2
        private const val FLAG_UNDER_CONSTRUCTION = 4
        /**
         * Request codes checked in onActivityResult; a refresh result reloads the page and an
         * image pick result goes to handlePickedImage.
         */
        private const val REQUEST_CODE_REFRESH = 111
        private const val REQUEST_CODE_PICK_IMAGE = 265
    }
}
