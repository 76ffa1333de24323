/*
 * Checks the page side of the main activity: WebView settings, the load watch that opens the error
 * screen, link routing in the WebView client, app launches through UrlLauncher, and the error
 * screen's buttons. Error paths are checked by taking the started Intent, confirming it targets
 * ErrorRedirect, and building that activity from it so its message text can be read. The load
 * watch is loadJob on the activity. Tests end it by finishing the page or destroying the activity,
 * then advance 10 s to show that nothing opens.
 */
package com.dorberix.w2a

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.TextView
import app.mainui.UrlLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import web.PageWebViewClient
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

class PageTest : AppTest() {
    private fun client() = shadowOf(activity.webView).webViewClient

    /**
     * Only the URL and the main-frame flag vary, since the client routes and filters errors by
     * them.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // The error screen that was opened, started as Android would start it.
    private fun errorScreen(): ErrorRedirect {
        val intent = started()!!
        assertEquals(ErrorRedirect::class.java.name, intent.component!!.className)
        // setup() runs the lifecycle through resume, so the screen's views are filled from the
        // Intent before they are read.
        return Robolectric.buildActivity(ErrorRedirect::class.java, intent).setup().get()
    }

    @Test
    fun loadedPageShowsAndStopsTheWatch() {
        start()
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertTrue(settings.userAgentString.endsWith(" QuantumChrome/4.0.6"))
        assertTrue(client() is PageWebViewClient)
        assertEquals(View.VISIBLE, activity.loadingScreen.visibility)
        // Finishing the default URL cancels loadJob and swaps the loading screen for the WebView.
        // Advancing 10 s afterwards shows that the timeout never fires.
        client().onPageFinished(activity.webView, activity.defaultUrl)
        assertTrue(activity.loadJob!!.isCancelled)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.loadingScreen.visibility)
        advance(10_000)
        assertNull(started())
    }

    @Test
    fun closedScreenLeavesNoTaskBehind() {
        start()
        // Destroying the activity cancels both loadJob and statusBarJob, so neither can start an
        // activity afterwards.
        controller.pause().stop().destroy()
        assertTrue(activity.loadJob!!.isCancelled && activity.statusBarJob!!.isCancelled)
        advance(10_000)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun pageThatNeverFinishesOpensTheErrorScreen() {
        start()
        // 10 s without onPageFinished triggers the timeout message.
        advance(10_000)
        val screen = errorScreen()
        assertEquals(activity.getString(R.string.webview_error_load_timeout), screen.findViewById<TextView>(R.id.errorMessage).text)
    }

    @Test
    fun syntaxErrorOpensTheErrorScreen() {
        start()
        // A console ERROR whose text is an uncaught SyntaxError maps to the syntax error string.
        val message = ConsoleMessage("Uncaught SyntaxError: Unexpected token '?'", "app.js", 1, ConsoleMessage.MessageLevel.ERROR)
        shadowOf(activity.webView).webChromeClient.onConsoleMessage(message)
        assertEquals(activity.getString(R.string.webview_error_javascript_syntax), errorScreen().findViewById<TextView>(R.id.errorMessage).text)
    }

    @Test
    fun mainFrameLoadErrorOpensTheErrorScreen() {
        start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error from a subresource, here an image, opens nothing. Only a main-frame error opens
        // the screen, with the error description appended to the message.
        client().onReceivedError(activity.webView, request("https://img.qq.com/a.png", mainFrame = false), error)
        assertNull(started())
        client().onReceivedError(activity.webView, request(activity.defaultUrl), error)
        assertEquals("页面加载失败：net::ERR_NAME_NOT_RESOLVED", errorScreen().findViewById<TextView>(R.id.errorMessage).text)
    }

    @Test
    fun linksGoToTheWebViewAnAppOrTheBrowser() {
        start()
        // Allowed hosts, the bare domain included, return false and stay in the WebView without
        // starting anything.
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, request("https://shop.vendor.example/item")))
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, request("https://qq.com/")))
        assertNull(started())

        // A custom scheme is handed to its app: the Intent is pinned to that app's package and
        // carries the link as data.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("weixin://dl/business/?t=abc")))
        val app = started()!!
        assertEquals("com.tencent.mm", app.`package`)
        assertEquals(Uri.parse("weixin://dl/business/?t=abc"), app.data)

        // A host that only ends with an allowed name's letters is outside.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("https://notqq.com/")))
        // An outside host goes to ACTION_VIEW with no package, so the system chooses the handler.
        val outside = started()!!
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertNull(outside.`package`)
        assertEquals(Uri.parse("https://notqq.com/"), outside.data)
    }

    @Test
    fun alipayLinkOpensAlipayAndClosesTheConnection() {
        start()
        // Port 0 takes any free port. The fake site runs on its own thread and serves two
        // connections one after the other.
        val server = ServerSocket(0)
        val base = "http://127.0.0.1:${server.localPort}"
        // The site ends each connection after its answer; the socket closes once the app lets it go.
        var closed = false
        val site = thread {
            // The first answer redirects to a page whose scheme query parameter holds the
            // percent-encoded app link. The second answers that redirect with 200.
            for (status in listOf("302 Found\r\nLocation: $base/pay?scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp", "200 OK")) {
                server.accept().use { socket ->
                    socket.soTimeout = 2000
                    val input = socket.getInputStream().bufferedReader()
                    // Reads and discards the request lines up to the blank line that ends the
                    // headers.
                    while (input.readLine().isNotEmpty()) {}
                    socket.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray())
                    // After the reply, a read of -1 means the client closed its side, while a
                    // timeout after 2000 ms counts as still open. Only the last connection's
                    // result is kept.
                    closed = try { input.read() == -1 } catch (e: SocketTimeoutException) { false }
                }
            }
        }
        // run() is called directly, so the HTTP exchange happens on the test thread while the site
        // thread answers.
        UrlLauncher("$base/go", activity).run()
        site.join()
        server.close()
        val app = started()!!
        assertEquals("com.eg.android.AlipayGphone", app.`package`)
        // The launched link is the decoded scheme parameter from the redirect target.
        assertEquals(Uri.parse("alipays://platformapi/startapp"), app.data)
        assertTrue(closed)
    }

    @Test
    fun appThatIsNotInstalledIsTold() {
        start()
        // With checkActivities on and no app registered, the launch fails and the snackbar reports
        // it.
        shadowOf(activity.application).checkActivities(true)
        client().shouldOverrideUrlLoading(activity.webView, request("alipays://platformapi/startapp"))
        idle()
        assertEquals("支付宝唤起失败，请在确认已安装后重试", snackbar())
    }

    @Test
    fun errorScreenButtonsOpenTheSiteAndClose() {
        start()
        // reportVersionError opens the error screen. Its version line is expected to read null in
        // this environment.
        MainActivity.reportVersionError(activity, "出错了")
        val screen = errorScreen()
        assertEquals("WebView 版本：null", screen.findViewById<TextView>(R.id.webViewVersion).text)
        val site = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.mainsite.example"))
        // Registers a browser for the site Intent so that the button's launch resolves, and a
        // toast accompanies it.
        shadowOf(screen.packageManager).addResolveInfoForIntent(site, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        screen.findViewById<View>(R.id.openInBrowser).performClick()
        idle()
        assertEquals(activity.getString(R.string.open_with_default_browser), ShadowToast.getTextOfLatestToast())
        assertEquals(site.data, shadowOf(screen).nextStartedActivity.data)
        // The exit button finishes the error screen.
        screen.findViewById<View>(R.id.exitApp).performClick()
        assertTrue(screen.isFinishing)
    }
}
