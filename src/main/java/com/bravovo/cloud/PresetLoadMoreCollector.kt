/*
 * Collects the last visible index and requests another page when a ready feed nears its end.
 */
package com.bravovo.cloud

import kotlinx.coroutines.flow.FlowCollector

internal class PresetLoadMoreCollector(
    private val presetState: PresetFeedState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(lastVisibleIndex: Int) {
        val readyState = presetState as? PresetFeedState.Ready ?: return
        // Loading starts within four items of the end: with 20 items, index 16 or later triggers
        // it. Each qualifying emission calls onLoadMore again.
        if (readyState.canLoadMore && lastVisibleIndex >= readyState.items.size - 4) {
            onLoadMore()
        }
    }
}
