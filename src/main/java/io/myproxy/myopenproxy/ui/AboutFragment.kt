/*
 * Shows the about screen: a WebView that loads a fixed page with JavaScript enabled. The title
 * comes from the about string, which BaseFragment writes into MainActivity when the fragment
 * attaches.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import io.myproxy.myopenproxy.R

class AboutFragment : BaseFragment() {

    override val title: String
        get() = getString(R.string.about)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // view is non-null here because onCreateView has already returned it.
        showInfo()
    }

    private fun showInfo() {
        // A WebViewClient keeps link navigation inside this WebView rather than handing it to an
        // external browser.
        view!!.findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        val webSettings = view!!.findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.webView).loadUrl("https://vendor.example/")
    }
}
