/*
 * Covers the consent dialog across the app's life: asked on first start, skipped once "agree" is
 * stored, asked again after resetPrivacy, and ending the app on refusal. The last test checks that
 * the dialog's links open outside the app, with a quiet time against double taps.
 */
package com.dorberix.w2a

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.mainui.ExternalLinkSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ConsentTest : AppTest() {
    /**
     * Null when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun firstStartAsksAndAgreeLoadsTheSite() {
        start(agreed = false)
        val dialog = dialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("https://m.vendor.example/", activity.defaultUrl)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("agree", prefs().getString("dialog", null))
        assertEquals(activity.defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun laterStartLoadsWithoutAsking() {
        start()
        assertNull(dialog())
        assertEquals(activity.defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun resetPrivacyAsksAgain() {
        val first = start()
        bridge().resetPrivacy()
        idle()
        assertEquals("", prefs().getString("dialog", null))
        // resetPrivacy recreates the screen, so the tracked activity is a new one.
        assertNotSame(first, current())
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun disagreeEndsTheApp() {
        start(agreed = false)
        val asked = exitAsked { dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle() }
        assertTrue(asked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenOutsideOnceAndTellWhenNoBrowser() {
        start(agreed = false)
        val message = dialog()!!.findViewById<TextView>(android.R.id.message)!!
        val links = (message.text as Spanned).getSpans(0, message.text.length, ExternalLinkSpan::class.java)
        assertEquals(2, links.size)
        links[0].onClick(message)
        // A second tap right away is ignored while the span isn't clickable, so only one intent is
        // started.
        links[0].onClick(message)
        val opened = started()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(activity.defaultUrl + "user-agreement"), opened.data)
        assertNull(started())
        // 500 ms covers the quiet time, after which the span is clickable again.
        advance(500)
        // Makes Robolectric throw ActivityNotFoundException when no activity resolves an intent,
        // as on a device with no browser.
        shadowOf(activity.application).checkActivities(true)
        links[0].onClick(message)
        idle()
        assertEquals("未找到可用的浏览器，请安装浏览器后重试", snackbar())
    }
}
