/*
 * Fetches a legal document for the given type from the app API and shows it in a full-screen
 * dialog. A LaunchedEffect keyed on type and reloadKey sets content, failed and message, and the
 * body picks a retry button, spinner, unpublished notice or WebView from those states. Non-html
 * content goes through renderLegalMarkdown and is wrapped in a dark styled page loaded against the
 * API base URL, so relative links resolve there. The WebView is created once, reloaded by its
 * update block on recomposition, and destroyed on release.
 */
package com.bravovo.cloud

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException

/**
 * 法律文档详情。HTML 在禁用脚本的 WebView 中渲染，
 * 正文中的链接只允许 HTTPS 并交给外部浏览器处理。
 */
@Composable
fun LegalDocumentScreen(type: LegalDocumentType, onBack: () -> Unit) {
    // All state is keyed on type, so switching documents discards the previous text, format, error
    // flag and retry counter.
    var content by remember(type) { mutableStateOf<String?>(null) }
    var format by remember(type) { mutableStateOf("html") }
    var failed by remember(type) { mutableStateOf(false) }
    var reloadKey by remember(type) { mutableIntStateOf(0) }
    var message by remember(type) { mutableStateOf<String?>(null) }

    // Each change of type or reloadKey cancels any running fetch and starts a new one. Resetting
    // content to null first brings the spinner back.
    LaunchedEffect(type, reloadKey) {
        content = null
        failed = false
        try {
            val document = appApiCall("GET", "/app/v1/legal-documents/${type.key}")
            format = document.optString("format", "html")
            content = document.optString("content")
        } catch (error: Exception) {
            // Cancellation from a key change or leaving composition is rethrown, so it is neither
            // reported nor shown as a load failure.
            if (error is CancellationException) throw error
            ClientErrorReporter.report("legal:load", error)
            failed = true
            message = "文档加载失败，请重试"
        }
    }

    // The callback clears message, so setting the same text again later still counts as a state
    // change.
    ToastEffect(message) { message = null }

    // Recomputed only when content or format changes. For example, "html" is inserted as received,
    // while any other format such as "markdown" goes through renderLegalMarkdown. Null content
    // becomes an empty string.
    val renderedBody = remember(content, format) {
        if (format == "html") content.orEmpty() else renderLegalMarkdown(content.orEmpty())
    }

    // usePlatformDefaultWidth = false lets the dialog span the whole screen width. Dismissing the
    // dialog calls onBack, the same as the back button.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = surfacePage
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) {
                        ComposableSingletonsLegalDocumentScreenKt.backIcon()
                    }
                    Text(type.title, style = MaterialTheme.typography.titleLarge, color = textPrimary)
                }
                HorizontalDivider(color = borderSubtle)
                // Order matters: failed is checked before content == null, because a failed load
                // leaves content null. The !! below is reached only after the null branch has been
                // excluded.
                when {
                    failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Incrementing reloadKey restarts the LaunchedEffect fetch.
                        TextButton(onClick = { reloadKey++ }) {
                            Text("重试")
                        }
                    }
                    content == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // Blank text, including an empty body, shows the not-yet-published notice
                    // instead of an empty WebView.
                    content!!.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("内容暂未发布", color = textSecondary)
                    }
                    else -> AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            WebView(context).apply {
                                // Scripts, file and content access, DOM storage and mixed content
                                // are all off, so the page renders only as static HTML with its
                                // inline CSS.
                                settings.javaScriptEnabled = false
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.domStorageEnabled = false
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                // Link-open failures write to the screen's message state, so they
                                // appear through the same ToastEffect as load errors.
                                webViewClient = LegalDocumentLinkClient(context, { message = it })
                            }
                        },
                        update = { webView ->
                            val document = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>" +
                                "body{background:#111318;color:#f2f2f2;font:16px/1.7 sans-serif;padding:12px 16px;overflow-wrap:anywhere}" +
                                "a{color:#ff9f0a}img{max-width:100%;height:auto}" +
                                "table{display:block;max-width:100%;overflow-x:auto;border-collapse:collapse}" +
                                "th,td{border:1px solid #555;padding:6px 8px;vertical-align:top}" +
                                "pre{overflow-x:auto}blockquote{margin:1em 0;padding-left:1em;border-left:3px solid #777}" +
                                "</style></head><body>$renderedBody</body></html>"
                            webView.loadDataWithBaseURL("${BuildConfig.API_BASE_URL}/", document, "text/html", "UTF-8", null)
                        },
                        onRelease = { it.destroy() }
                    )
                }
            }
        }
    }
}
