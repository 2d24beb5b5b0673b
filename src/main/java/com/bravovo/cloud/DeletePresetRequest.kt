/*
 * Deletes a preset on the server, then updates the selection and reloads presets and profile data.
 * On failure it calls expireSession and shows the error message or a fixed fallback.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.deletePresetTask(token: String, presetUid: String, onSuccess: () -> Unit) {
    runCatching { PresetContentApi.delete(token, presetUid) }
        .onSuccess {
            mutableDraftMessage.value = "预设已删除"
            // Replaces the selection only when it contains the deleted uid.
            if (mutableSelectedPresets.value.any { it.presetUid == presetUid }) mutableSelectedPresets.value = mutableSelectedPresets.value.filterNot { it.presetUid == presetUid }
            refreshPresets(); loadProfile(); loadProfilePage(ProfileDestination.CREATIONS); onSuccess()
        }
        .onFailure { error -> expireSession(error, token); mutableDraftMessage.value = error.message ?: "删除失败，请重试" }
}
