/*
 * Tracks a feedback submission: whether it is in progress or completed, plus an optional message.
 */
package com.bravovo.cloud

data class FeedbackUiState(
    val isSubmitting: Boolean = false,
    val submitted: Boolean = false,
    val message: String? = null,
)
