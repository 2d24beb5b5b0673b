/*
 * Records feedback about an import batch and updates the file delivery state only if it still
 * shows a successful delivery for that same batch.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.submitImportFeedbackTask(
    token: String,
    batchUid: String,
    result: ImportResult,
    experience: String,
    facts: AndroidDeviceFacts
) {
    runCatching {
        ProfileApi.recordImportFeedback(
            token = token,
            batchUid = batchUid,
            result = result,
            experience = experience,
            facts = facts
        )
    }.onSuccess {
        // Because the state is read after the call ends, a result for a batch the screen no longer
        // shows is dropped.
        val state = mutableFileDeliveryState.value
        if (state is FileDeliveryState.Success && state.historyBatchUid == batchUid) {
            mutableFileDeliveryState.value = state.copy(
                feedbackSubmitting = false,
                feedbackSubmitted = true,
                feedbackMessage = "反馈已记录"
            )
        }
    }.onFailure { error ->
        expireSession(error, token)
        // This is the same batch check as on success, so a late error for an old batch is ignored.
        val state = mutableFileDeliveryState.value
        if (state is FileDeliveryState.Success && state.historyBatchUid == batchUid) {
            // feedbackSubmitted is not changed here, so a failed send does not mark the feedback
            // as sent.
            mutableFileDeliveryState.value = state.copy(
                feedbackSubmitting = false,
                feedbackMessage = error.message ?: "反馈提交失败，请重试"
            )
        }
    }
}
