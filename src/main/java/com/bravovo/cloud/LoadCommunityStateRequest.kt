/*
 * Fetches a preset's community state and publishes it as UI state. Failures go to
 * handleCommunityFailure.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadCommunityStateTask(token: String, presetUid: String) {
    runCatching { CommunityApi.state(token, presetUid) }
        .onSuccess { mutableCommunityState.value = it.toUiState() }
        .onFailure { handleCommunityFailure(it, token) }
}
