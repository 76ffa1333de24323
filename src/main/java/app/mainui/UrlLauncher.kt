/*
 * A Runnable that performs one of two link actions, chosen by which constructor built it. Kind 0
 * follows redirects, reads the final URL's scheme query parameter, and opens that value as a view
 * intent restricted to one package. Kind 1 hands the link to the activity's document download
 * together with the WebView's user agent. Failures in kind 0 are shown as snackbars and never
 * thrown.
 */
package app.mainui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorberix.w2a.MainActivity
import com.dorberix.w2a.R
import java.net.HttpURLConnection
import java.net.URL
import app.util.AppHelper

internal class UrlLauncher private constructor(
    private val kind: Int,
    private val activity: MainActivity,
    private val url: String,
) : Runnable {

    /**
     * Argument order alone selects the kind: activity first gives 1 (download), and url first
     * gives 0.
     */
    constructor(activity: MainActivity, url: String) : this(1, activity, url)

    constructor(url: String, activity: MainActivity) : this(0, activity, url)

    override fun run() {
        when (kind) {
            // Follows the link and opens the Alipay app with the "scheme" parameter of the final URL
            0 -> {
                val context: Context = activity
                try {
                    // The connection is opened only to find out where the redirects end. The body
                    // is closed unread, and connection.url, read after connect, holds the final
                    // address.
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.connect()
                    connection.inputStream.close()
                    connection.disconnect()
                    try {
                        val redirectedUrl = connection.url.toString()
                        val uri = Uri.parse(Uri.parse(redirectedUrl).getQueryParameter("scheme").toString())
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.setPackage("com.eg.android.AlipayGphone")
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        AppHelper.showSnackbar(
                            8,
                            "\u652f\u4ed8\u5b9d\u5524\u8d77\u5931\u8d25\uff0c\u8bf7\u5728\u786e\u8ba4\u5df2\u5b89\u88c5\u540e\u91cd\u8bd5",
                            context.getText(R.string.snack_bar_dismiss_button_text).toString()
                        )
                    }
                } catch (e: Exception) {
                    AppHelper.showSnackbar(
                        8,
                        "\u652f\u4ed8\u5b9d\u5524\u8d77\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5",
                        context.getText(R.string.snack_bar_dismiss_button_text).toString()
                    )
                }
            }
            // Downloads with the user agent of the WebView
            else ->
                activity.downloadDocument(url, null, -1L, activity.webView.settings.userAgentString)
        }
    }

}
