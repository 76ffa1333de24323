/*
 * Decides for each navigation whether the WebView loads it: false lets it load, and true means the
 * client handled or dropped it. Once a page finishes, the loading screen gives way to the WebView.
 * Errors of the main frame go to the error report.
 */
package web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.mainui.UrlLauncher
import app.util.AppHelper
import com.dorberix.w2a.MainActivity

// 页面导航：允许的域名留在 WebView 内，支付宝链接唤起支付宝，其他 App 的 scheme 唤起对应 App，其余网址交给浏览器。
class PageWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val url = uri.toString()
        val host = uri.host.orEmpty()
        val scheme = uri.scheme?.lowercase()
        when (scheme) {
            "http", "https" -> when {
                // A dot is required before the suffix: with the entry "site.example",
                // "m.site.example" matches and "evilsite.example" doesn't.
                activity.allowedDomains.any { host == it || host.endsWith(".$it") } -> return false
                // UrlLauncher follows the link over the network, so it runs off the main thread.
                host == "alipay.com" || host.endsWith(".alipay.com") -> Thread(UrlLauncher(url, activity)).start()
                else -> try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // Reached when no installed app resolves the VIEW intent.
                    AppHelper.showSnackbar(14, "未找到可用的浏览器，请安装浏览器后重试", null)
                }
            }
            else -> externalApps[scheme]?.let { (packageName, appName) ->
                MainActivity.launchExternalApp(activity, url, packageName, appName)
            }
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Any pending loadJob is cancelled once a page finishes, before the WebView is shown.
        activity.loadJob?.cancel()
        view.visibility = View.VISIBLE
        activity.loadingScreen.visibility = View.GONE
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors of subresources such as images are ignored; only the main document reports.
        if (request.isForMainFrame) {
            MainActivity.reportVersionError(activity, "页面加载失败：" + error.description)
        }
    }

    private companion object {
        // scheme -> the app's package and name
        val externalApps = mapOf(
            "weixin" to ("com.tencent.mm" to "微信"),
            "alipays" to ("com.eg.android.AlipayGphone" to "支付宝"),
            "mqqapi" to ("com.tencent.mobileqq" to "QQ"),
            "snssdk1128" to ("com.ss.android.ugc.aweme" to "抖音"),
        )
    }
}
