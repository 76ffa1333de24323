/*
 * Calls the JsBridge methods the page uses, through the object registered on the WebView, and
 * checks each effect on Android. The effects are the toast, haptic and share chooser, status-bar
 * icons, task moves and exit, and images saved to the gallery or to a picked place. Looper work is
 * idled before each assert, since toasts and haptics are posted to the main thread.
 */
package com.dorberix.w2a

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.HapticFeedbackConstants
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream

class BridgeTest : AppTest() {
    @Test
    fun envDescribesTheAppAndItsWebView() {
        start()
        // With no WebView package set, the reported version is 0.0.0.0.
        assertEquals("0.0.0.0", JSONObject(bridge().env()).getString("systemWebViewVersion"))
        // Once a WebView package is set, env reports its versionName as it is.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.6099.43" })
        val env = JSONObject(bridge().env())
        assertEquals(activity.getString(R.string.app_name), env.getString("appName"))
        assertEquals("4.0.6", env.getString("appVersion"))
        assertEquals(35, env.getInt("systemVersion"))
        assertEquals("120.0.6099.43", env.getString("systemWebViewVersion"))
    }

    @Test
    fun toastHapticAndShare() {
        start()
        bridge().toast("你好")
        idle()
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        bridge().share("看看这个")
        idle()
        // share also performs haptic feedback on the decor view before starting the chooser.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(activity.window.decorView).lastHapticFeedbackPerformed())
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getText(R.string.app_name), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the actual ACTION_SEND intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("看看这个", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun blackAndWhiteSetTheStatusBarIcons() {
        start()
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // black asks for dark status-bar icons, which reads as isAppearanceLightStatusBars true;
        // white turns it back off.
        bridge().black()
        idle()
        assertTrue(controller.isAppearanceLightStatusBars)
        bridge().white()
        idle()
        assertFalse(controller.isAppearanceLightStatusBars)
    }

    @Test
    fun backToHomeAndExit() {
        start()
        bridge().backToHome()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        // exitApp both finishes the activity and asks for System.exit, which exitAsked refuses.
        assertTrue(exitAsked { bridge().exitApp() })
        assertTrue(activity.isFinishing)
    }

    private fun photo(): String {
        val bytes = ByteArrayOutputStream()
        // A 4 by 4 PNG, encoded with Base64.DEFAULT, which breaks lines.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
    }

    @Test
    fun saveImageGoesToTheGallery() {
        start()
        val gallery = ByteArrayOutputStream()
        // The first row that MediaStore gives
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        // A PNG goes in, yet the row is named .jpg with image/jpeg, so saveImage writes JPEG
        // whatever the input.
        bridge().saveImage(photo(), "海报")
        idle()
        assertEquals("图片已保存至您的图库", ShadowToast.getTextOfLatestToast())
        assertEquals(0xFF.toByte(), gallery.toByteArray()[0]) // a JPEG
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("海报.jpg", values.getAsString("_display_name"))
        assertEquals("image/jpeg", values.getAsString("mime_type"))
    }

    @Test
    fun badImageIsNotSaved() {
        start()
        // Text that isn't Base64, and then Base64 of bytes that aren't an image, both end in the
        // same failure toast.
        bridge().saveImage("不是图片", "a")
        idle()
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast())
        bridge().saveImage(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT), "a")
        idle()
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedPlaceGetsThePendingBytes() {
        start()
        val bytes = byteArrayOf(7, 8, 9)
        // The bytes wait in pendingBytes while the picker is open; the launch argument becomes the
        // document's suggested title.
        activity.pendingBytes = bytes
        activity.saveImageLauncher.launch("海报.jpg")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("海报.jpg", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val place = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A1.jpg")
        val target = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(place, target)
        // A RESULT_OK carrying the chosen URI writes the bytes there and clears pendingBytes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(place))
        idle()
        assertArrayEquals(bytes, target.toByteArray())
        assertNull(activity.pendingBytes)
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast())
    }
}
