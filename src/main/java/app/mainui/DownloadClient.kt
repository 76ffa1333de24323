/*
 * Holds one client and one in-flight call per downloader, and writes each fetched document to its
 * own new file under cache/documents.
 */
package app.mainui

import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

/** The document downloader: its HTTP client, the call in flight, and the folder documents go to. */
class DownloadClient(
    cacheDir: File,
    @JvmField val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Volatile, so a thread that cancels sees the call another thread stored last.
     */
    @JvmField
    @Volatile
    var activeCall: Call? = null

    // Under the cache folder, which the FileProvider paths cover.
    private val directory = File(cacheDir, "documents")

    fun saveDocument(stream: InputStream, mime: String, extension: String): DownloadedDocument {
        // Called on every save, so the folder is made again if the cache was cleared.
        directory.mkdirs()
        // A fresh name per save, so saves never overwrite each other: extension "pdf" gives a name
        // such as document-<digits>.pdf.
        val file = File.createTempFile("document-", ".$extension", directory)
        file.outputStream().use { stream.copyTo(it) }
        return DownloadedDocument(file, mime)
    }
}
