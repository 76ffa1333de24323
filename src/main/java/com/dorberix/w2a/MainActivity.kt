/*
 * Hosts a web app inside a single WebView and supplies the native services the page uses: opening
 * downloaded documents in other apps, starting external apps, fullscreen video and status bar
 * updates. onCreate picks the start and update addresses from the distribution platform string,
 * then either loads the page at once or first shows the privacy dialog. loadPage builds and
 * configures the WebView on its first call only, and the client, chrome, download, scroll and
 * bridge handlers it installs call back into this activity's public fields and methods. The
 * document download, page-load timeout and status bar coroutines are each replaced by cancelling
 * the previous job before launching a new one.
 */
package com.dorberix.w2a

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.enableEdgeToEdge
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.util.AppHelper
import update.UpdateManager
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.activity.SystemBarStyle
import androidx.core.view.ViewCompat
import app.mainui.ActivityCallbacks
import app.mainui.DocumentDownloadListener
import app.mainui.loadDocument
import app.mainui.DownloadClient
import app.mainui.DownloadPolicy
import app.mainui.DownloadedDocument
import app.mainui.JsBridge
import app.mainui.watchWebViewTimeout
import web.PageWebViewClient
import app.mainui.updateWindowInsets
import app.mainui.WebChromeHandler
import java.io.File
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import app.mainui.BackCallback
import app.mainui.ExternalLinkSpan
import app.mainui.NoOpLongClickListener
import app.mainui.PrivacyDialogListener
import app.mainui.ScrollChangeListener
import app.mainui.fetchUpdateInfo

// 以 WebView 承载网页的主界面，负责文档下载打开、外部应用唤起和全屏视频等宿主能力。
class MainActivity : BaseActivity() {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. Results go to an ActivityCallbacks built with 0, while 1, 2 and 3 are
     * used for the other registrations in this class.
     */
    @JvmField
    val fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityCallbacks(this, 0) as ActivityResultCallback<ActivityResult>)

    /**
     * Asks the user where to create a JPEG file. The callback gets a null Uri when the user
     * cancels.
     */
    @JvmField
    val saveImageLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg"), ActivityCallbacks(this, 1) as ActivityResultCallback<Uri?>)

    var pendingFlag: Boolean = false

    var pendingCode: Int = 0

    var pendingFlags: Int = 0

    lateinit var app: MainApplication

    lateinit var rootView: View

    lateinit var defaultUrl: String

    var updateUrl: String = ""

    @JvmField
    var statusBarJob: Job? = null

    @JvmField
    var loadJob: Job? = null

    lateinit var windowInsetsController: WindowInsetsControllerCompat

    lateinit var updateManager: UpdateManager

    lateinit var webView: WebView

    lateinit var webViewContainer: FrameLayout

    lateinit var loadingScreen: View

    lateinit var loadingProgress: CircularProgressIndicator

    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    @JvmField
    var cameraUri: Uri? = null

    @JvmField
    var cameraFile: File? = null

    @JvmField
    var pendingBytes: ByteArray? = null

    /**
     * Non-null only while a fullscreen view from the page is shown. updateStatusBar and
     * onWindowFocusChanged check it so the system bars stay hidden, and exitCustomView clears it.
     */
    @JvmField
    var customView: View? = null

    @JvmField
    var customViewContainer: FrameLayout? = null

    @JvmField
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Orientation that exitCustomView restores when fullscreen ends.
     */
    @JvmField
    var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Visibility the WebView gets back when fullscreen ends.
     */
    @JvmField
    var savedVisibility: Int = View.VISIBLE


    /**
     * Empty until onCreate replaces it with a fixed set of hosts.
     */
    var allowedDomains: Set<String> = LinkedHashSet()

    var documentJob: Job? = null

    /**
     * Created on the first download with the app cache directory, then reused for later downloads.
     */
    var documentDownloader: DownloadClient? = null

    fun downloadDocument(
        rawUrl: String,
        mimeType: String?,
        contentLength: Long,
        userAgent: String?,
    ) {
        // Falls back to defaultUrl when the WebView has no current address, so the host check
        // still has a page to compare against.
        val currentPage = webView.url ?: defaultUrl
        if (!DownloadPolicy.isSameHttpsHost(currentPage, rawUrl)) {
            AppHelper.showSnackbar(14, "为保护账号信息，只能打开示例当前页面同域的安全文档", null)
            return
        }
        if (!DownloadPolicy.isWithinSizeLimit(contentLength)) {
            AppHelper.showSnackbar(14, "文件超过 50 MB，无法在 App 内打开", null)
            return
        }
        // A null or blank MIME type passes this check. Otherwise the normalized type must be a key
        // of mimeExtensions or one of the generic types. For example, a type that normalizes to a
        // mimeExtensions key passes the first test and never reaches the second.
        if (!mimeType.isNullOrBlank() && !DownloadPolicy.mimeExtensions.containsKey(DownloadPolicy.normalizeMimeType(mimeType)) &&
            DownloadPolicy.normalizeMimeType(mimeType) !in DownloadPolicy.genericMimeTypes) {
            AppHelper.showSnackbar(14, "文件格式不受支持，无法打开", null)
            return
        }

        // Cancels the previous coroutine and its HTTP call, so the newest request replaces any
        // that are still in flight.
        documentJob?.cancel()
        val downloader = documentDownloader ?: DownloadClient(cacheDir).also {
            documentDownloader = it
        }
        downloader.activeCall?.cancel()
        // Cookies for the document address are read here and passed in, so loadDocument can send
        // the same session that the WebView uses.
        val cookies = CookieManager.getInstance().getCookie(rawUrl)
        AppHelper.showSnackbar(14, "正在安全下载文档…", null)
        // lifecycleScope cancels this job when the activity is destroyed, and onDestroy also
        // cancels it and the active call explicitly.
        documentJob = lifecycleScope.launch {
            loadDocument(this@MainActivity, downloader, currentPage, rawUrl, cookies, userAgent)
        }
    }

    companion object Launchers {
        const val zero = 0

        @JvmStatic
        fun openDocument(activity: MainActivity, document: DownloadedDocument) {
            // The authority must match the FileProvider declared for the app, and the file must
            // sit in a path that provider exposes; otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                activity,
                "com.dorberix.w2a.fileprovider",
                document.file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, document.mime)
                // Setting clipData along with the read flag makes the grant cover the content URI
                // for the receiving app.
                clipData = ClipData.newRawUri("示例文档", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                AppHelper.showSnackbar(
                    14,
                    "手机中没有可打开该文档的应用，请先安装文档阅读器",
                    null,
                )
            } catch (exception: Exception) {
                AppHelper.showSnackbar(14, "文档打开失败，请稍后重试", null)
            }
        }

        @JvmStatic
        fun launchExternalApp(
            activity: MainActivity,
            launchUrl: String,
            packageName: String,
            appName: String,
        ) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(launchUrl)
                // setPackage limits the intent to that one app, so no chooser or other handler is
                // offered. If the app is absent, startActivity throws and the message below is
                // shown.
                setPackage(packageName)
            }
            try {
                activity.startActivity(intent)
            } catch (exception: Exception) {
                AppHelper.showSnackbar(
                    8,
                    "${appName}唤起失败，请在确认已安装后重试",
                    activity.getText(R.string.snack_bar_dismiss_button_text).toString(),
                )
            }
        }

        @JvmStatic
        fun reportVersionError(activity: MainActivity, userMessage: String) {
            // Stops the page-load timeout watcher before reporting.
            activity.loadJob?.cancel()
            val packageInfo = WebView.getCurrentWebViewPackage()
            // When no WebView package is found, the safe call yields null, and toString turns it
            // into the text "null".
            activity.app.report(userMessage, packageInfo?.versionName.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any AppHelper call made from this activity.
        app = applicationContext as MainApplication
        AppHelper.appContext = applicationContext
        // Both bars start transparent, edge to edge. Insets are handled later by the root view
        // listener that loadPage installs.
        enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT), SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Available only from Android Q. This stops the system drawing a contrast scrim behind
            // the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        // Any exception from setting orientation or inflating the layout is reported with the
        // broken-package message and a fixed version text. The method then returns before any view
        // lookup, so the lateinit view fields stay unset.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            setContentView(R.layout.main_activity)
        } catch (error: Exception) {
            app.report(getText(R.string.webview_package_broken).toString(), "0.0.0.0")
            return
        }
        rootView = findViewById(R.id.main_activity)
        webViewContainer = findViewById(R.id.webViewContainer)
        loadingScreen = findViewById(R.id.loadingScreen)
        loadingProgress = findViewById(R.id.loadingProgress)
        windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        allowedDomains = setOf("null", "vendor.example", "partner.example", "alicdn.com", "dcloud.net.cn", "pstatp.com", "qq.com", "dustess.com")

        updateUrl = when (getString(R.string.distribution_platform)) {
            "debug" -> "https://api.vendor.example/message/w2a/update"
            else    -> "https://api.vendor.example/message/w2a/update"
        }

        // Each platform in the list gets a host whose first label is its own name. The debug value
        // uses a local address, and any other value uses the default host.
        defaultUrl = when (val platform = getString(R.string.distribution_platform)) {
            in "baidu,douyin,huawei,meizu,oppo,rongyao,sanliuling,vivo,xiaomi,yingyongbao".split(",").toSet()
                -> "https://" + platform + ".w2a.vendor.example/"
            "debug"  -> "http://192.168.50.10:3300/"
            else     -> "https://m.vendor.example/"
        }

        // Posted so it runs after the first layout pass.
        rootView.post { updateStatusBar(0, 0) }
        onBackPressedDispatcher.addCallback(this, BackCallback(this))
        // A missing preference reads as empty, so the first launch shows the dialog. The page
        // loads directly only when the stored answer is exactly agree.
        if (getSharedPreferences("privacy", MODE_PRIVATE).getString("dialog", "") == "agree") loadPage(defaultUrl) else showPrivacyDialog()
        // The update check starts whether or not the user has agreed yet.
        lifecycleScope.launch { fetchUpdateInfo(this@MainActivity) }
    }

    // 首次启动或重置后询问是否同意用户协议与隐私政策，只能点按钮作答；协议链接在 App 外打开。
    private fun showPrivacyDialog() {
        // Link targets are defaultUrl plus a path, which relies on defaultUrl ending in a slash.
        // Exclusive spans keep the plain text appended after them from joining the links.
        val text = SpannableStringBuilder("欢迎使用！请阅读并同意")
            .append("《用户协议》", ExternalLinkSpan(this, defaultUrl + "user-agreement"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("和")
            .append("《隐私政策》", ExternalLinkSpan(this, defaultUrl + "privacy-policy"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("后开始使用。")
        val dialog = AlertDialog.Builder(this)
            .setTitle("用户协议与隐私政策")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("同意", PrivacyDialogListener(this, 0))
            .setNegativeButton("不同意", PrivacyDialogListener(this, 1))
            .show()
        // The message view exists only after show(). Without LinkMovementMethod, taps on the link
        // spans are not delivered.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onDestroy() {
        // Stops any download and its network call, and leaves fullscreen, before the activity is
        // torn down.
        documentJob?.cancel()
        documentDownloader?.activeCall?.cancel()
        exitCustomView()
        super.onDestroy()
    }

    override fun onStop() {
        // Leaving the foreground always ends fullscreen, so the page is back in normal layout when
        // the user returns.
        exitCustomView()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 519：全部系统栏类型
        if (hasFocus && customView != null) windowInsetsController.hide(519)
    }

    fun updateStatusBar(scrollY: Int, oldScrollY: Int) {
        // The status bar is left alone while a fullscreen custom view is showing.
        if (customView != null) return
        // Only the newest status bar task runs; any earlier one is cancelled.
        statusBarJob?.cancel()
        statusBarJob = lifecycleScope.launch(Dispatchers.Main) { updateWindowInsets(this@MainActivity, scrollY, oldScrollY) }
    }

    fun exitCustomView() {
        val view = customView ?: return
        // The fields are cleared before any view work, so a repeat call made during the steps
        // below returns at the first line.
        customView = null
        val cb = customViewCallback; customViewCallback = null
        val container = customViewContainer; customViewContainer = null

        (view.parent as? ViewGroup)?.removeView(view)
        (container?.parent as? ViewGroup)?.removeView(container)
        // Guarded because loadPage may never have run, for example while the privacy dialog is
        // still open.
        if (::webView.isInitialized) webView.visibility = savedVisibility
        requestedOrientation = originalOrientation
        // Shows again every system bar type that onWindowFocusChanged hid.
        windowInsetsController.show(519)
        // The WebView is told last, after the views are removed and the window is restored.
        cb?.onCustomViewHidden()
    }


    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun loadPage(url: String) {
        // The WebView is built and wired only once; later calls skip straight to loading the new
        // address.
        if (!::webView.isInitialized) {
            val view = WebView(this).also { webView = it }
            view.id = R.id.webView
            view.overScrollMode = View.OVER_SCROLL_NEVER
            view.visibility = View.INVISIBLE
            webViewContainer.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // Needs the WebView, so it is created here rather than in onCreate.
            updateManager = UpdateManager(this, webView)

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Passing false clears only the in-memory cache and leaves disk files. Together with
            // LOAD_NO_CACHE below, pages are fetched from the network each time.
            webView.clearCache(false)
            webView.clearFormData()

            // Every page loaded into this WebView can call the bridge through the JavaScript
            // object qc.
            webView.addJavascriptInterface(
                JsBridge(ActivityCallbacks(this, 3)), "qc")

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                builtInZoomControls = false
                offscreenPreRaster = true
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                userAgentString = webView.settings.userAgentString +
                    " QuantumChrome/4.0.6"
            }

            webView.webViewClient = PageWebViewClient(this)
            webView.webChromeClient = WebChromeHandler(this)
            webView.setDownloadListener(DocumentDownloadListener(this))
            webView.setOnScrollChangeListener(ScrollChangeListener(this))
            webView.setOnLongClickListener(NoOpLongClickListener())

            // Inset changes on the root view go to an ActivityCallbacks built with 2.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, ActivityCallbacks(this, 2))
        }
        loadingProgress.visibility = View.VISIBLE
        // Each load replaces the timeout watcher from the previous load. reportVersionError also
        // cancels it.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch(Dispatchers.Main) { watchWebViewTimeout(this@MainActivity) }
        webView.loadUrl(url)
        // Resets the status bar as if the new page were scrolled to the top.
        updateStatusBar(0, 0)
    }
}
