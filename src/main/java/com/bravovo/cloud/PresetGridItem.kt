/*
 * Renders a selectable preset grid cell, which is the tile at index with a small text toggle under
 * it. The tile's toggle and the text both call onToggleSelection with the same preset, while
 * opening the tile passes its uid to onOpenPreset. Selection state is recomputed from
 * selectedItems on each composition, so the caller owns it and must update that list for the cell
 * to change.
 */
package com.bravovo.cloud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.PresetGridItem(
    items: List<PresetListItem>,
    index: Int,
    selectedItems: List<PresetListItem>,
    onToggleSelection: (PresetListItem) -> Unit,
    onOpenPreset: (String) -> Unit,
) {
    val preset = items[index]
    // Selection is matched by preset uid, not by instance.
    val selected = selectedItems.any { it.presetUid == preset.presetUid }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PresetTile(
            preset = preset,
            selected = selected,
            onToggle = { onToggleSelection(preset) },
            onOpen = { onOpenPreset(preset.presetUid) },
        )
        Spacer(Modifier.height(4.dp))
        // The label and its colour switch with the selection state, and the text is clickable
        // itself, so tapping the label toggles the preset just as the tile does.
        Text(
            text = if (selected) "移出本次使用" else "加入本次使用",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { onToggleSelection(preset) }
                .padding(vertical = 4.dp),
            color = if (selected) textSecondary else brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
