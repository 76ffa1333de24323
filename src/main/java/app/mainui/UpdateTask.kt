/*
 * Holds three background jobs for the main activity. One is an update check that reads JSON from
 * the activity's update URL and passes it to the UpdateManager. Another is a ten-second watchdog
 * that stops the WebView and reports a timeout, and the third downloads an APK into the cache
 * directory.
 */
package app.mainui

import com.dorberix.w2a.MainActivity
import com.dorberix.w2a.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import update.UpdateManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchUpdateInfo(activity: MainActivity) {
    delay(1000)
    try {
        val manager = activity.updateManager
        val fetchUpdateInfoUrl = activity.updateUrl
        // Only the network read runs on Dispatchers.IO. JSON parsing and handleUpdateInfo run back
        // on the caller's dispatcher, and any failure in them is swallowed as well.
        val result = withContext(Dispatchers.IO) { URL(fetchUpdateInfoUrl).readText() }
        manager.handleUpdateInfo(JSONObject(result))
    } catch (e: Exception) {
        // A failed update check is ignored
    }
}

internal suspend fun CoroutineScope.watchWebViewTimeout(activity: MainActivity) {
    delay(10000)
    // Reached only when nothing cancelled the coroutine during the 10000 ms wait.
    if (isActive) {
        activity.webView.stopLoading()
        MainActivity.reportVersionError(activity, activity.getText(R.string.webview_error_load_timeout).toString())
    }
}

internal suspend fun downloadApk(url: String, manager: UpdateManager): Boolean {
    return try {
        // Only the progress text update switches to Dispatchers.Main. The connection and the copy
        // run on whatever dispatcher the caller uses.
        withContext(Dispatchers.Main) { manager.progressTextView.text = "下载进度：0%" }
        val urlConn = URL(url).openConnection() as HttpURLConnection
        urlConn.connect()
        urlConn.inputStream.use { inputStream ->
            FileOutputStream(File(manager.activity.cacheDir, "update.apk")).use { outStream ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outStream.write(buffer, 0, bytesRead)
                }
                outStream.flush()
            }
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
