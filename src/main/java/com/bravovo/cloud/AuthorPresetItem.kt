/*
 * Renders the preset at index as a tile; opening the tile passes that preset's uid to
 * onOpenPreset.
 */
package com.bravovo.cloud

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyGridItemScope.AuthorPresetItem(
    items: List<PresetListItem>,
    index: Int,
    onOpenPreset: (String) -> Unit,
) {
    val preset = items[index]
    PresetTile(
        preset = preset,
        onOpen = { onOpenPreset(preset.presetUid) },
    )
}
