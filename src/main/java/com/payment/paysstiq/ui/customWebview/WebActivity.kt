/*
 * Shows a page in a JavaScript-enabled WebView titled by the serviceType extra; subclasses replace
 * load to change how the url extra is opened.
 */
package com.payment.paysstiq.ui.customWebview

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

open class WebActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("serviceType")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links open inside this WebView instead of an outside browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        load(webView, intent.getStringExtra("url") ?: "")
    }

    open fun load(webView: WebView, url: String) = webView.loadUrl(url)
}
