package com.bravovo.cloud

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.abs

@Composable
private fun LazyStaggeredGridItemScope.PresetItemContent(
    index: Int,
    items: List<PresetListItem>,
    selected: List<PresetListItem>,
    onRemoveSelected: (PresetListItem) -> Unit,
    onOpenPreset: (String) -> Unit,
) {
    val preset = items[index]
    // Keyed on uid so a preset keeps its ratio across recompositions.
    val ratio = remember(preset.presetUid) {
        // Uid hash remainder picks a fixed ratio; remainder 3 gives 1f.
        when (abs(preset.presetUid.hashCode()) % 4) {
            0 -> 0.75f
            1 -> 0.8f
            2 -> 0.75f
            else -> 1f
        }
    }
    // Selection is matched by uid, not by object equality.
    val isSelected = selected.any { it.presetUid == preset.presetUid }
    val removeAction = remember(onRemoveSelected, preset) {
        PresetRemoveAction(onRemoveSelected, preset)
    }
    val openAction = remember(onOpenPreset, preset) {
        PresetOpenAction(onOpenPreset, preset)
    }
    PresetTile(
        preset = preset,
        isSelected = isSelected,
        onToggleSelected = removeAction,
        imageRatio = ratio,
        onOpenPreset = openAction,
    )
}
