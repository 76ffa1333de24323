/*
 * Base for the Robolectric tests: start builds MainActivity with consent preset and the update
 * check turned off. The helpers then drive the main looper, read what the UI shows and pop started
 * intents. Work that crosses Dispatchers.IO finishes on other threads, so waitUntil polls rather
 * than idling once.
 */
package com.dorberix.w2a

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import app.mainui.JsBridge
import app.util.AppHelper
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.Permission

// Starts the app as its manifest does and drives it as Android would.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    fun start(agreed: Boolean = true): MainActivity {
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // commit writes synchronously, so the preference is in place before onCreate reads it; ""
        // means not agreed.
        prefs().edit().putString("dialog", if (agreed) "agree" else "").commit()
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The update check would go to the site's server; tests that want it point it elsewhere.
        activity.updateUrl = ""
        idle()
        return activity
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("privacy", 0)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    // Work that crosses Dispatchers.IO ends on another thread: idle the main looper until it shows.
    fun waitUntil(condition: () -> Boolean) {
        // Up to 1000 rounds of 10 ms, about 10 seconds, before failing with the snackbar text.
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in time; snackbar: " + snackbar())
    }

    /**
     * Reads the tracker's activity, so after a recreate it returns the new one; throws if none is
     * alive.
     */
    fun current(): Activity = AppHelper.currentActivity.get()!!

    fun snackbar(on: Activity = current()): String? {
        // Idles first so that a snackbar posted with runOnUiThread is on screen; returns null when
        // none is shown.
        idle()
        return on.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    fun bridge() = shadowOf(activity.webView).getJavascriptInterface("qc") as JsBridge

    /**
     * Pops the intent, so a second call returns the next one or null.
     */
    fun started(): Intent? = shadowOf(current()).nextStartedActivity

    // Runs block with System.exit refused; returns whether exit was asked for.
    fun exitAsked(block: () -> Unit): Boolean {
        val previous = System.getSecurityManager()
        var asked = false
        System.setSecurityManager(object : SecurityManager() {
            // All other checks are allowed, so restoring the previous manager and ordinary test
            // work go through.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                asked = true
                throw SecurityException("exit")
            }
        })
        try {
            block()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        return asked
    }
}
