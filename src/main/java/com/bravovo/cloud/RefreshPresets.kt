/*
 * Fetches and caches presets for a filter, and updates the feed only while that filter is still
 * current.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.refreshPresetsTask(
    filter: DiscoveryFilter,
    currentFeed: PresetFeedState.Ready?
) {
    runCatching { PresetContentApi.list(filter, sessionStore.token()) }
        .onSuccess { content ->
            presetContentCache.save(filter, content)
            if (mutableDiscoveryFilter.value == filter) mutablePresetFeedState.value = content.toFeedState()
        }
        .onFailure { error ->
            if (mutableDiscoveryFilter.value == filter) {
                // On failure, an existing feed is kept with refreshing cleared; without one, a
                // failure state is shown.
                mutablePresetFeedState.value = currentFeed?.copy(isRefreshing = false) ?: PresetFeedState.Failed(presetFailureMessage(error))
            }
        }
}
