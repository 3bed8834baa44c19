/*
 * Keeps WebActivity's WebView setup but overrides load to send a POST under a fixed title; a
 * missing data extra posts an empty body.
 */
package com.payment.paysstiq.ui.webview

import android.webkit.WebView
import com.payment.paysstiq.ui.customWebview.WebActivity

/** Posts its `data` extra to its `url`. */
class GiblWebViewActivity : WebActivity() {
    override fun load(webView: WebView, url: String) {
        title = "GIBL"
        webView.postUrl(url, (intent.getStringExtra("data") ?: "").toByteArray())
    }
}
