/*
 * Maps a grid index to the span of the item at that index, so span rules can be written per item,
 * for example giving one preset the full line.
 */
package com.bravovo.cloud

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class PresetItemSpanLambda(
    private val span: (PresetListItem) -> StaggeredGridItemSpan,
    private val items: List<PresetListItem>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
