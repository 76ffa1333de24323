/*
 * Runs whole document downloads end to end. The activity's downloader is swapped for a client that
 * trusts only the test certificate, and a loaded page on the site supplies the Referer and the
 * same-site base. Results come back on other threads, so tests wait with waitUntil and then read
 * the started intent, the snackbar or the server's recorded requests.
 */
package com.dorberix.w2a

import android.content.Intent
import android.webkit.CookieManager
import app.mainui.DownloadClient
import app.mainui.DownloadPolicy
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

// A local HTTPS server with a test certificate plays the site; only this test's client resolves
// the site's host names to it.
class DocumentTest : AppTest() {
    private val server = MockWebServer()
    private val page = "https://m.mainsite.example/news"
    /**
     * Six fixed bytes as the document body; the tests only need them to arrive unchanged.
     */
    private val pdf = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2d, 0x31)

    private fun url(path: String) = "https://files.mainsite.example:${server.port}$path"

    @Before
    fun site() {
        // A wildcard name, so any subdomain such as files.mainsite.example passes the TLS host
        // check.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("*.mainsite.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // HTTP/1.1 only, since the big-file response below writes its headers by hand.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.start()
        start()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val client = OkHttpClient.Builder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // Hosts the policy doesn't allow fail to resolve, so nothing leaves the
                    // machine; allowed ones reach the local server.
                    if (DownloadPolicy.matchAllowedHost(hostname) == null) throw UnknownHostException(hostname)
                    return listOf(InetAddress.getLoopbackAddress())
                }
            })
            .build()
        activity.documentDownloader = DownloadClient(activity.cacheDir, client)
        activity.loadPage(page)
        // Marks the page as finished, which also cancels loadJob and shows the WebView.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, page)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Calls the WebView's download listener as the WebView would: URL, user agent, disposition,
     * MIME type and length.
     */
    private fun download(url: String, mime: String = "application/pdf", length: Long = 6) =
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "TestAgent/1.0", "attachment", mime, length)

    private fun viewer(): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return started()!!
    }

    @Test
    fun documentWithTheSessionReachesTheViewer() {
        // The charset parameter must drop out, so the viewer gets plain application/pdf.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf; charset=binary").setBody(Buffer().write(pdf)))
        CookieManager.getInstance().setCookie(url("/a.pdf"), "session=s1")
        download(url("/a.pdf"))
        assertEquals("正在安全下载文档…", snackbar())
        val intent = viewer()
        val request = server.takeRequest()
        assertEquals("session=s1", request.getHeader("Cookie"))
        assertEquals("TestAgent/1.0", request.getHeader("User-Agent"))
        assertEquals(page, request.getHeader("Referer"))
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("com.dorberix.w2a.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val saved = File(activity.cacheDir, "documents").listFiles()!!.single()
        // The URI names the one file saved under cache/documents, whose suffix comes from the MIME
        // type.
        assertTrue(intent.data!!.path!!.endsWith("/" + saved.name) && saved.name.endsWith(".pdf"))
        assertArrayEquals(pdf, saved.readBytes())
    }

    @Test
    fun pageOpenDocumentDownloadsWithTheWebViewUserAgent() {
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"))
        bridge().openDocument(url("/a.txt"))
        assertEquals("text/plain", viewer().type)
        // openDocument passes no user agent, so the WebView's own is used.
        assertEquals(activity.webView.settings.userAgentString, server.takeRequest().getHeader("User-Agent"))
    }

    @Test
    fun documentsThatAreNotAcceptedAreRefused() {
        download("https://files.other.example/a.pdf")
        assertEquals("为保护账号信息，只能打开示例当前页面同域的安全文档", snackbar())
        download(url("/big.pdf"), length = 50L * 1024 * 1024 + 1)
        assertEquals("文件超过 50 MB，无法在 App 内打开", snackbar())
        download(url("/a.zip"), mime = "application/zip")
        assertEquals("暂不支持打开这种文件，请使用 PDF、Word、Excel、PPT 或纯文本格式", snackbar())
        // All three refusals happen before any request reaches the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusedResponsesTellWhy() {
        // Queued in case the redirect is followed; either way the download stops with the redirect
        // message.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", url("/b.pdf")))
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf)))
        download(url("/a.pdf"))
        waitUntil { snackbar() == "文档地址发生跳转，已停止打开" }
        // Declares one byte over the limit but sends only 10 bytes. The listener's length of -1
        // lets it pass the first check, so the refusal comes from the response header.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setChunkedBody("x".repeat(10), 5)
            .setHeader("Content-Length", 50L * 1024 * 1024 + 1).removeHeader("Transfer-Encoding"))
        download(url("/big.pdf"), length = -1)
        waitUntil { snackbar() == "文件超过 50 MB，无法在 App 内打开" }
        server.enqueue(MockResponse().setResponseCode(404))
        download(url("/gone.pdf"))
        waitUntil { snackbar() == "文档下载失败（404）" }
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>"))
        download(url("/a.pdf"))
        waitUntil { snackbar() == "服务器返回的文件格式不受支持" }
        // None of the refused responses opened a viewer.
        assertNull(started())
    }

    @Test
    fun secondDownloadCancelsTheFirst() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf)).setBodyDelay(5, TimeUnit.SECONDS))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("second"))
        download(url("/slow.pdf"))
        val first = activity.documentJob!!
        // Waits until the slow request reaches the server, so the first download is really in
        // flight.
        server.takeRequest()
        download(url("/b.txt"), mime = "text/plain")
        assertTrue(first.isCancelled)
        assertEquals("text/plain", viewer().type)
        // Gives the cancelled first call time to end; it must open nothing and leave the start
        // message rather than a failure.
        Thread.sleep(200)
        idle()
        assertNull(started())
        assertEquals("正在安全下载文档…", snackbar())
    }
}
