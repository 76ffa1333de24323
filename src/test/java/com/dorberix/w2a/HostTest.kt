/*
 * Drives the main activity's WebView chrome client, back handling, insets listener and scroll
 * watcher under Robolectric, and checks their visible effects. Each test calls start() first so
 * that activity and its webView exist. chrome() reads the chrome client back from the WebView
 * shadow, so file chooser and custom view calls reach the same object the app installed. Every
 * chooser answer is recorded in answers, so a test can count how many answers arrived and whether
 * each was null. The class-level shadow supplies parseResult, which builds the chooser answers
 * here.
 */
package com.dorberix.w2a

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Applies the parseResult shadow to every test in this class, because each chooser answer is built
 * through it.
 */
@Config(shadows = [ShadowFileChooserParams::class])
class HostTest : AppTest() {
    /**
     * Holds one entry per callback call, in call order. A null entry stands for a cancelled,
     * superseded or failed chooser.
     */
    private val answers = mutableListOf<Array<Uri>?>()
    private val callback = ValueCallback<Array<Uri>> { answers.add(it) }

    private fun chrome() = shadowOf(activity.webView).webChromeClient

    /**
     * Only the mode and the accept types vary: capture is off and the title and hint are null, so
     * the assertions see the host's own chooser title and intents. Returns whether the client took
     * the request.
     */
    private fun choose(types: Array<String>, mode: Int) = chrome().onShowFileChooser(activity.webView, callback, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    })

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves a camera.
     * Without it the host has no camera intent to offer.
     */
    private fun cameraApp() = shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

    @Test
    fun chooserReturnsTheCameraPhoto() {
        start()
        cameraApp()
        // The duplicated and empty accept entries should reduce to one image type, as the pick
        // intent's single type below shows. MODE_OPEN leaves multiple selection off.
        assertTrue(choose(arrayOf("image/*", "image/*", ""), WebChromeClient.FileChooserParams.MODE_OPEN))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("选择图片", request.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val pick = request.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertEquals("image/*", pick.type)
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // Exactly one initial intent, the camera, whose EXTRA_OUTPUT is cameraUri, so a capture
        // writes into cameraFile.
        val camera = request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(activity.cameraUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        val photo = activity.cameraFile!!
        val uri = activity.cameraUri!!
        photo.writeBytes(byteArrayOf(1, 2, 3))
        // The capture result carries no data Intent, so the shadowed parseResult yields null. The
        // answer of cameraUri must therefore come from the host's own photo file, which is kept.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(1, answers.size)
        assertArrayEquals(arrayOf(uri), answers[0])
        assertTrue(photo.exists())
        // The stored callback is dropped once it has answered.
        assertNull(activity.filePathCallback)
    }

    @Test
    fun cancelledChooserAnswersNothing() {
        start()
        cameraApp()
        // A pdf-only request creates no camera file.
        choose(arrayOf("application/pdf"), WebChromeClient.FileChooserParams.MODE_OPEN)
        assertNull(activity.cameraFile)
        // A second chooser answers the first with null.
        choose(arrayOf("image/png", "image/jpeg"), WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val pick = request.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", pick.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // This image request created a camera file. Cancelling answers null and deletes the file.
        val photo = activity.cameraFile!!
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
        assertFalse(photo.exists())
    }

    @Test
    fun chooserWithNoAppAnswersNothing() {
        start()
        // With checkActivities(true), Robolectric makes starting an unresolvable intent fail. No
        // camera or picker is registered, so the host answers null and shows the snackbar.
        shadowOf(activity.application).checkActivities(true)
        choose(arrayOf("image/*"), WebChromeClient.FileChooserParams.MODE_OPEN)
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertEquals("未找到可用的相机或图片应用", snackbar())
    }

    private fun statusBarShown(): Boolean {
        val controller = activity.window.insetsController!!
        // getRequestedVisibleTypes is called by reflection. The status bar counts as shown when
        // its type bit is set in the result.
        val visible = controller.javaClass.getMethod("getRequestedVisibleTypes").invoke(controller) as Int
        return visible and WindowInsets.Type.statusBars() != 0
    }

    @Test
    fun fullScreenUntilBack() {
        start()
        // Made focusable in touch mode so the test can check that the host moves focus to the
        // full-screen view.
        val video = View(activity).apply { isFocusableInTouchMode = true }
        var hidden = 0
        val done = WebChromeClient.CustomViewCallback { hidden++ }
        chrome().onShowCustomView(video, done)
        idle()
        assertSame(video, activity.customView)
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertSame(activity.findViewById(android.R.id.content), activity.customViewContainer!!.parent)
        assertFalse(statusBarShown())
        assertTrue(video.isFocused)
        var second = 0
        // A second custom view while one is shown is refused at once: its callback fires and the
        // first view stays.
        chrome().onShowCustomView(View(activity)) { second++ }
        assertEquals(1, second)
        assertSame(video, activity.customView)

        // Back leaves full screen before it would finish the activity. The callback fires once,
        // the view is detached, portrait returns and the status bar shows again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, hidden)
        assertNull(activity.customView)
        assertNull(video.parent)
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(statusBarShown())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesThroughTheHistoryFirst() {
        start()
        // Back uses the WebView history while canGoBack is true, and finishes the activity only
        // once it is false.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardShortensTheWebView() {
        start()
        // A 300 px IME inset at the bottom.
        val keyboard = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.rootView, keyboard)
        // The WebView height becomes the root height minus the keyboard, 300 px less here. Insets
        // with no IME restore the full root height.
        assertEquals(activity.rootView.height - 300, activity.webView.layoutParams.height)
        ViewCompat.dispatchApplyWindowInsets(activity.rootView, WindowInsetsCompat.Builder().build())
        assertEquals(activity.rootView.height, activity.webView.layoutParams.height)
    }

    @Test
    fun scrollingHidesAndShowsTheStatusBar() {
        start()
        advance(250)
        activity.webView.scrollTo(0, 400)
        // The hide lands exactly 250 ms after the scroll: still shown at 249 ms, hidden at 250.
        advance(249)
        assertTrue(statusBarShown())
        advance(1)
        assertFalse(statusBarShown())
        // Down then up at once: the newest scroll wins.
        activity.webView.scrollTo(0, 300)
        activity.webView.scrollTo(0, 500)
        activity.webView.scrollTo(0, 100)
        advance(250)
        assertTrue(statusBarShown())
        // While a custom view is shown, the scroll to 600 leaves the bar as it is. The last
        // assertion follows the scroll to 900 with no clock advance, so it checks the state that
        // exitCustomView leaves, even on a second call with no view shown.
        chrome().onShowCustomView(View(activity)) {}
        activity.webView.scrollTo(0, 600)
        advance(250)
        activity.exitCustomView()
        activity.webView.scrollTo(0, 900)
        activity.exitCustomView()
        assertTrue(statusBarShown())
    }
}
