/*
 * Models the preset feed as loading, as loaded pages with refresh and load-more flags, or as a
 * failure message.
 */
package com.bravovo.cloud

sealed interface PresetFeedState {
    data object Loading : PresetFeedState
    data class Ready(
        val items: List<PresetListItem>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isRefreshing: Boolean = false,
        val isLoadingMore: Boolean = false,
    ) : PresetFeedState { val canLoadMore get() = items.size < total }
    data class Failed(val message: String) : PresetFeedState
}
