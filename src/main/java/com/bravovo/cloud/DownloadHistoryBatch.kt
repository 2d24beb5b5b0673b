package com.bravovo.cloud

/**
 * One recorded download batch from GET /app/v1/me/download-history.
 */
data class DownloadHistoryBatch(
    val batchUid: String,
    val completedAt: String,
    val items: List<DownloadHistoryItem>,
)
