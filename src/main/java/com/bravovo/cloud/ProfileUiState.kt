/*
 * Profile screen state whose defaults describe an idle screen with no summary or message.
 */
package com.bravovo.cloud

data class ProfileUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val summary: ProfileSummary? = null,
    val message: String? = null,
    val isError: Boolean = false,
)
