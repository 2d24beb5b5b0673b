/*
 * Report form state; the defaults describe a form that is neither submitting nor submitted and has
 * no message.
 */
package com.bravovo.cloud

data class ReportUiState(
    val isSubmitting: Boolean = false,
    val submitted: Boolean = false,
    val message: String? = null,
)
