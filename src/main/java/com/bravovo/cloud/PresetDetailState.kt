/*
 * Loading a preset detail is pending, ready with its data, or failed with a message.
 */
package com.bravovo.cloud

sealed interface PresetDetailState {
    data object Loading : PresetDetailState
    data class Ready(val detail: PresetDetail) : PresetDetailState
    data class Failed(val message: String) : PresetDetailState
}
