/*
 * Loads one preset's detail and publishes it with its like and favorite counts, or clears
 * community state and publishes a failure message.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadPresetDetailTask(presetUid: String) {
    runCatching { PresetContentApi.detail(presetUid, sessionStore.token()) }
        .onSuccess { detail ->
            mutablePresetDetailState.value = PresetDetailState.Ready(detail)
            val token = sessionStore.token()
            mutableCommunityState.value = CommunityUiState(
                likeCount = detail.likeCount,
                favoriteCount = detail.favoriteCount,
            )
            // Signed-out users keep only the counts taken from the detail, because nothing further
            // is fetched without a token.
            if (token != null) loadCommunityState(token, presetUid)
        }
        .onFailure {
            mutableCommunityState.value = CommunityUiState()
            mutablePresetDetailState.value = PresetDetailState.Failed(presetFailureMessage(it))
        }
}
