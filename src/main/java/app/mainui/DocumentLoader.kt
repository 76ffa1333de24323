/*
 * Downloads a document off the main thread and opens it in the activity, turning any failure into
 * a snackbar. DocumentFetcher is cast to a suspend lambda and invoked on Dispatchers.IO with the
 * scope that withContext provides. The result then comes back to the caller's dispatcher, where
 * openDocument runs.
 */
package app.mainui

import com.dorberix.w2a.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.util.AppHelper

internal suspend fun CoroutineScope.loadDocument(
    activity: MainActivity,
    downloadClient: DownloadClient,
    referer: String,
    documentUrl: String,
    cookie: String?,
    userAgent: String?,
) {
    try {
        @Suppress("UNCHECKED_CAST")
        val downloadedDocument = withContext(Dispatchers.IO) {
            (DocumentFetcher(
                downloadClient,
                referer,
                documentUrl,
                cookie,
                userAgent,
                null,
            ) as suspend CoroutineScope.() -> DownloadedDocument)(this)
        }
        MainActivity.openDocument(activity, downloadedDocument)
    } catch (e: CancellationException) {
        throw e
    } catch (e: DownloadException) {
        // Checking isActive keeps a snackbar from appearing after the scope is cancelled. A
        // DownloadException without a message gets the fixed text instead.
        if (isActive) {
            AppHelper.showSnackbar(
                14, e.message ?: "\u6587\u6863\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null
            )
        }
    } catch (e: Exception) {
        if (isActive) {
            AppHelper.showSnackbar(
                14, "\u6587\u6863\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", null
            )
        }
    }
}
