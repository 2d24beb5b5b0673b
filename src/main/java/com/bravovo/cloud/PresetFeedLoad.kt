/*
 * Fetches a page of presets for a filter and caches it, then updates the feed only if that filter
 * is still the selected one.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadPresetsTask(
    filter: DiscoveryFilter,
    cached: PresetPage?,
) {
    runCatching { PresetContentApi.list(filter, sessionStore.token()) }
        .onSuccess { page ->
            presetContentCache.save(filter, page)
            // A response for a filter that has since changed is still cached but is not shown.
            if (mutableDiscoveryFilter.value == filter) {
                mutablePresetFeedState.value = page.toFeedState()
            }
        }.onFailure { error ->
            if (mutableDiscoveryFilter.value == filter) {
                mutablePresetFeedState.value = feedStateAfterFailure(cached, error)
            }
        }
}
