/*
 * Models the profile page as exactly one of loading, download batches, creations, or a failure
 * message.
 */
package com.bravovo.cloud

sealed interface ProfilePageState {
    data object Loading : ProfilePageState
    data class Downloads(val batches: List<DownloadHistoryBatch>) : ProfilePageState
    data class Creations(val items: List<CreationSummary>) : ProfilePageState
    data class Failed(val message: String) : ProfilePageState
}
