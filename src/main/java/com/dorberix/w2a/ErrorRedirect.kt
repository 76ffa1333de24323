/*
 * Reads the two extras that MainApplication.report puts under the companion's keys and shows them.
 * The two buttons share one listener type, told apart by 0 and 1.
 */
package com.dorberix.w2a

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.mainui.ErrorClickListener
import base.BaseActivity

// 错误页：显示出错原因和系统 WebView 版本，可改用默认浏览器打开官网或退出。
class ErrorRedirect : BaseActivity() {
    lateinit var rootView: View

    lateinit var app: MainApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException unless the application class is MainApplication.
        app = applicationContext as MainApplication
        setContentView(R.layout.error_redirect)
        rootView = findViewById(R.id.error_redirect)
        findViewById<TextView>(R.id.errorMessage).text = intent.getStringExtra(EXTRA_MESSAGE)
        // With the version extra missing, this line ends in the text "null", because String.plus
        // writes null that way.
        findViewById<TextView>(R.id.webViewVersion).text =
            "WebView 版本：" + intent.getStringExtra(EXTRA_WEBVIEW_VERSION)
        findViewById<View>(R.id.openInBrowser).setOnClickListener(ErrorClickListener(this, 0))
        findViewById<View>(R.id.exitApp).setOnClickListener(ErrorClickListener(this, 1))
    }

    companion object {
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_WEBVIEW_VERSION = "webViewVersion"
    }
}
