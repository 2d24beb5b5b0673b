/*
 * Tracks an import as idle, loading, failed with a reason, or ready with a draft and its
 * inspection.
 */
package com.bravovo.cloud

import java.io.File

sealed interface ImportState {
    data object Idle : ImportState
    data object Loading : ImportState
    data class Ready(val draft: PresetAuthoringDraft, val cachedFile: File?, val inspection: ZipInspection.Ready, val fileIssue: String? = null) : ImportState
    data class Failed(val reason: String) : ImportState
}
