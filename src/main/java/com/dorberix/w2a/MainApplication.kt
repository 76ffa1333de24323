/*
 * Registers CurrentActivityTracker once at startup, so every activity created afterwards is
 * tracked, and opens the error screen when asked.
 */
package com.dorberix.w2a

import android.app.Application
import android.content.Intent
import app.ui.CurrentActivityTracker

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(CurrentActivityTracker())
    }

    // Opens the error screen with the message and the version of the system WebView.
    fun report(message: String, webViewVersion: String) {
        // NEW_TASK is required here because the activity is started from the application context,
        // not from an activity.
        startActivity(
            Intent(this, ErrorRedirect::class.java)
                .putExtra(ErrorRedirect.EXTRA_MESSAGE, message)
                .putExtra(ErrorRedirect.EXTRA_WEBVIEW_VERSION, webViewVersion)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
