/*
 * Turns a per-item span function into an index-based one by fetching items[index] and forwarding
 * it with the span scope.
 */
package com.bravovo.cloud

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AuthorPresetSpanAt(
    private val span: (LazyGridItemSpanScope, PresetListItem) -> GridItemSpan,
    private val items: List<PresetListItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
