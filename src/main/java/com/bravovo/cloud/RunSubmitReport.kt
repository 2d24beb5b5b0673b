/*
 * Submits a report on a preset and sets the report UI state to a confirmation or to the error's
 * message.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.submitReportTask(
    token: String,
    presetUid: String,
    reason: ReportReason,
    description: String
) {
    runCatching {
        ReportApi.submit(
            token = token,
            presetUid = presetUid,
            reason = reason,
            description = description
        )
    }.onSuccess {
        mutableReportState.value = ReportUiState(
            message = "举报已提交",
            submitted = true
        )
    }.onFailure { error ->
        expireSession(error, token)
        // When the error has no message, a fixed retry prompt is shown instead.
        mutableReportState.value = ReportUiState(
            message = error.message ?: "举报提交失败，请重试"
        )
    }
}
