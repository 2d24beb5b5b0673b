/*
 * Shows the presets selected for this use as a horizontally scrolling row of removable chips
 * beside a pill that uses them all. The list and the removal logic belong to the caller: a chip
 * tap passes that preset to onToggle, and the pill calls onUseSelected. The bar only reflects
 * whatever list it receives next. With an empty list the chip row is blank and the pill shows a
 * count of 0.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Glass bar listing the presets selected for this use: each chip's × calls [onToggle] with that
 * preset (removing it), and the brand pill "使用 N" calls [onUseSelected].
 */
@Composable
fun SelectionBar(
    selected: List<PresetListItem>,
    onToggle: (PresetListItem) -> Unit,
    onUseSelected: () -> Unit,
) {
    // Padding before glass sets the outer margin, and padding after it sets the inner spacing, so
    // the glass shape sits inset from the screen edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
            .glass(RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chips take the remaining width and scroll, so the use pill always stays visible.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chips follow the order of selected. The whole chip is clickable, not only the ×
            // icon, so a tap anywhere on it calls onToggle with that preset.
            selected.forEach { preset ->
                Row(
                    modifier = Modifier
                        .background(SurfaceSelected.copy(alpha = 0.12f), CircleShape)
                        .clickable { onToggle(preset) }
                        .padding(start = 10.dp, end = 6.dp, top = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Single line with an ellipsis, so a long name cannot push the × off the chip.
                    Text(
                        preset.name,
                        color = TextPrimary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(4.dp))
                    // The description includes the preset name, so screen readers can tell each
                    // chip's removal apart.
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "移除${preset.name}",
                        modifier = Modifier.size(14.dp),
                        tint = TextSecondary,
                    )
                }
            }
        }
        // Fixed gap between the scrolling chips and the pill.
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .background(Brand, CircleShape)
                .clickable(onClick = onUseSelected)
                .padding(horizontal = 16.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The count is selected.size: three chips show "使用 3".
            Text("使用 ${selected.size}", color = TextOnAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
