/*
 * Draws preset tiles two ways: PresetItemContent renders one staggered-grid cell chosen by index,
 * and PresetTileRow renders a row of tiles from an already grouped list. Both hand drawing to
 * PresetTile and send taps to onOpenPreset with the preset's uid. Only the grid cell also reports
 * selection toggles.
 */
package com.bravovo.cloud

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.abs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyStaggeredGridItemScope.PresetItemContent(
    index: Int,
    items: List<PresetListItem>,
    selected: List<PresetListItem>,
    onToggleSelection: (PresetListItem) -> Unit,
    onOpenPreset: (String) -> Unit,
) {
    val preset = items[index]
    // Remembering the ratio under presetUid keeps a tile's height the same across recompositions.
    // For example, a hash of 7 gives 7 % 4 = 3 and a ratio of 1f, while remainders 0 and 2 both
    // give 0.75f.
    val ratio = remember(preset.presetUid) {
        when (abs(preset.presetUid.hashCode()) % 4) {
            0 -> 0.75f
            1 -> 0.8f
            2 -> 0.75f
            else -> 1f
        }
    }
    // Selection is matched by uid, not by instance equality.
    val isSelected = selected.any { it.presetUid == preset.presetUid }
    // PresetTile gets the same callback objects back until the callback or the preset changes.
    val toggleAction = remember(onToggleSelection, preset) {
        PresetToggleAction(onToggleSelection, preset)
    }
    val openAction = remember(onOpenPreset, preset) {
        PresetOpenAction(onOpenPreset, preset)
    }
    PresetTile(
        preset = preset,
        selected = isSelected,
        onToggle = toggleAction,
        imageRatio = ratio,
        onOpen = openAction,
    )
}

/** Renders one row of preset tiles; a single tile gets a trailing spacer so it keeps its width. */
internal class PresetTileRow(
    private val items: List<Any?>,
    private val onOpenPreset: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at index must be a list of PresetListItem.
        @Suppress("UNCHECKED_CAST")
        val rowItems = items[index] as List<PresetListItem>
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { item ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    PresetTile(preset = item, onOpen = { onOpenPreset(item.presetUid) })
                }
            }
            // The spacer takes the same weight as the single tile, so that tile fills half the
            // row, as it would in a two-tile row.
            if (rowItems.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
