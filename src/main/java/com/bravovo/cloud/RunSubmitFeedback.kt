/*
 * Sends feedback through the profile API and replaces the feedback UI state with a success or
 * error result.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.submitFeedbackTask(
    token: String,
    category: String,
    content: String,
    contact: String
) {
    runCatching {
        // Content and contact are trimmed, and a missing device facts object gives an empty model
        // string.
        ProfileApi.submitFeedback(
            token = token,
            category = category,
            content = content.trim(),
            contact = contact.trim(),
            deviceModel = currentDeviceFacts()?.model.orEmpty()
        )
    }.onSuccess {
        mutableFeedbackState.value = FeedbackUiState(
            message = "反馈已提交",
            submitted = true
        )
    }.onFailure { error ->
        expireSession(error, token)
        mutableFeedbackState.value = FeedbackUiState(
            message = error.message ?: "反馈提交失败，请重试"
        )
    }
}
