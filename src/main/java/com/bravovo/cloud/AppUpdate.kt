/*
 * Pure checks on whether a release is worth offering and which download URLs are acceptable.
 */
package com.bravovo.cloud

import java.net.URL

fun shouldOfferUpdate(current: Long, release: AppRelease): Boolean =
    release.versionCode > current && release.sizeBytes in 1..300L * 1024 * 1024 &&
        release.sha256.matches(Regex("[0-9a-fA-F]{64}")) && release.url.isNotBlank()

/**
 * Plain http passes only in debug, and only to the API's exact host and port.
 */
fun isAllowedUpdateUrl(url: URL, apiBase: URL, debug: Boolean): Boolean =
    url.protocol == "https" || (
        debug && url.protocol == "http" && url.host == apiBase.host &&
            url.port == apiBase.port
        )
