package com.bravovo.cloud

/**
 * One preset version of a download batch; available means it can be selected again.
 */
data class DownloadHistoryItem(
    val presetUid: String,
    val versionUid: String,
    val name: String,
    val author: PresetAuthor,
    val available: Boolean,
)
