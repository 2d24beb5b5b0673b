/*
 * Cancels every navigation inside the WebView and forwards only https links to an external
 * ACTION_VIEW activity, reporting any failure and showing a message.
 */
package com.bravovo.cloud

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class LegalDocumentLinkClient(
    private val context: Context,
    private val showMessage: (String?) -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url
        if (url?.scheme == "https") {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
                .onFailure { error ->
                    ClientErrorReporter.report("legal:open-link", error)
                    showMessage("无法打开链接")
                }
        }
        // Returns true for every request, so the page never navigates itself; links with other
        // schemes are dropped silently.
        return true
    }
}
