/*
 * The states of one preset submission are idle, in progress, completed with its result, or failed
 * with a reason.
 */
package com.bravovo.cloud

sealed interface PresetSubmissionState {
    data object Idle : PresetSubmissionState
    data object Submitting : PresetSubmissionState
    data class Submitted(val result: PresetSubmitted) : PresetSubmissionState
    data class Failed(val reason: String) : PresetSubmissionState
}
