/*
 * Draws the 18dp close icon, tinted TextSecondary, that marks a preset as removable.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PresetRemoveIcon(
    preset: PresetListItem,
) {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "移除${preset.name}",
        modifier = Modifier.size(18.dp),
        tint = TextSecondary,
    )
}
