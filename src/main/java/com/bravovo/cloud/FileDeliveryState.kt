/*
 * Models each step of delivering files as a sealed set of states, so a `when` over it must handle
 * every case.
 */
package com.bravovo.cloud

sealed interface FileDeliveryState {
    data object Idle : FileDeliveryState
    data object Loading : FileDeliveryState
    data class Preparing(val items: List<UseItem>) : FileDeliveryState
    data class Ready(val items: List<UseItem>) : FileDeliveryState
    data class PermissionRequired(val items: List<UseItem>) : FileDeliveryState
    /**
     * Unlike the earlier states, Success drops the items and carries file names, their directory,
     * and optional history and feedback progress, defaulting to nothing submitted.
     */
    data class Success(
        val files: List<String>,
        val directory: String,
        val historyMessage: String? = null,
        val historyBatchUid: String? = null,
        val feedbackSubmitting: Boolean = false,
        val feedbackSubmitted: Boolean = false,
        val feedbackMessage: String? = null,
    ) : FileDeliveryState
    /**
     * Failed keeps the items along with the stage and message.
     */
    data class Failed(val items: List<UseItem>, val stage: String, val message: String) : FileDeliveryState
}
