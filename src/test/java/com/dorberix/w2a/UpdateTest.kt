/*
 * Checks the update flow against MockWebServer. check() serves a version JSON, starts the
 * activity, points updateUrl at the server and advances one second so the check request is sent. A
 * newer version opens a dialog, and its positive button downloads the APK into the cache and then
 * starts an install Intent through the file provider. An equal version shows nothing, and a 404
 * download ends in a failure snackbar.
 */
package com.dorberix.w2a

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

// A local HTTP server serves the version file and the APK; the run points updateUrl at it.
class UpdateTest : AppTest() {
    /**
     * Maps request paths to canned responses. Any other path gets 404, which is how
     * failedDownloadIsTold makes the download fail.
     */
    private val responses = mutableMapOf<String, MockResponse>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = responses[request.path] ?: MockResponse().setResponseCode(404)
        }
    }
    /**
     * Served as the APK body. The saved file must match it byte for byte.
     */
    private val apk = byteArrayOf(0x50, 0x4b, 0x03, 0x04, 9, 9)

    @After
    fun stop() = server.shutdown()

    private fun check(version: String) {
        val info = JSONObject().put("version", version).put("url", server.url("/w2a.apk").toString()).put("content", "修复了一些问题")
        responses["/message/w2a/update"] = MockResponse().setBody(info.toString())
        start()
        activity.updateUrl = server.url("/message/w2a/update").toString()
        advance(1000)
        // takeRequest blocks until the check request arrives, confirming that it was sent after
        // the one-second advance.
        assertEquals("/message/w2a/update", server.takeRequest().path)
    }

    private fun dialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun newerVersionDownloadsAndInstalls() {
        responses["/w2a.apk"] = MockResponse().setBody(Buffer().write(apk))
        check("4.0.10")
        val dialog = dialog()
        assertTrue(dialog.isShowing)
        assertEquals("修复了一些问题", dialog.findViewById<TextView>(R.id.updateTextView1)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已在后台开始下载新版本", snackbar())
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("下载进度：0%", activity.updateManager.progressTextView.text)
        assertEquals("/w2a.apk", server.takeRequest().path)
        assertArrayEquals(apk, File(activity.cacheDir, "update.apk").readBytes())
        val install = started()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.dorberix.w2a.fileprovider", install.data!!.authority)
        // The Intent grants read permission on the provider Uri so the installer can open the
        // cached file.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sameVersionShowsNothing() {
        check("4.0.6")
        // Gives the background check real time to answer before idling, so a wrongly shown dialog
        // would be caught.
        Thread.sleep(200)
        idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedDownloadIsTold() {
        // 4.1 is newer than 4.0.6, so the dialog appears. No APK response is set, so the download
        // gets 404.
        check("4.1")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { snackbar() == "新版本下载失败，请稍后重试" }
        assertNull(started())
    }
}
