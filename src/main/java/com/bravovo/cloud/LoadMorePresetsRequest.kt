/*
 * Fetches the next feed page and merges it with the loaded items, dropping duplicate uids. It
 * caches the result and publishes it only while the filter is still selected.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadMorePresetsTask(filter: DiscoveryFilter, ready: PresetFeedState.Ready) {
    runCatching { PresetContentApi.list(filter, sessionStore.token(), ready.page + 1, ready.pageSize) }
        .onSuccess { next ->
            val page = PresetPage(
                items = (ready.items + next.items).distinctBy(PresetListItem::presetUid),
                total = next.total,
                page = next.page,
                pageSize = next.pageSize,
            )
            // Caches the page even if the user switched filters in the meantime.
            presetContentCache.save(filter, page)
            if (mutableDiscoveryFilter.value == filter) mutablePresetFeedState.value = page.toFeedState()
        }
        .onFailure {
            // On failure it clears only the loading flag and keeps the loaded items.
            if (mutableDiscoveryFilter.value == filter) mutablePresetFeedState.value = ready.copy(isLoadingMore = false)
        }
}
