/*
 * Opens a fixed help page in a WebView with JavaScript and DOM storage turned on, and keeps every
 * link the page follows inside that same view.
 */
package com.cytedex.fmod.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cytedex.fmod.R

class HelpWebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_webview_layout)
        val webView = findViewById<WebView>(R.id.help_web_view);
        val settings = webView.settings;
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webView.webViewClient = HelpWebViewClient();
        webView.loadUrl("https://support.qq.com/products/YOUR_PRODUCT_ID/faqs/79798");
    }

    class HelpWebViewClient : WebViewClient() {
        /**
         * Loading the URL here and returning true keeps each navigation inside this WebView rather
         * than letting it leave the app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            view.loadUrl(url)
            return true
        }
    }
}
