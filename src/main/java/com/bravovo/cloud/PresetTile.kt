/*
 * Draws one preset as a clickable card: a Box clipped to 12 dp rounded corners holds either the
 * cover image or a centred placeholder, an optional round selection toggle in the top-end corner,
 * and a glass caption at the bottom. The caller owns the selection state and passes it in through
 * [selected]. That flag drives the border width and colour, and the toggle's fill, icon, tint and
 * accessibility text. Children of the Box draw in declaration order, so the toggle and the caption
 * paint over the cover.
 */
package com.bravovo.cloud

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One preset card: cover (width / height = [imageRatio]) with the name and author on a glass
 * caption. Tapping the card calls [onOpen]. With [onToggle] a round control in the top-end corner
 * adds the preset to / removes it from the current selection; [selected] fills it with [Brand].
 */
@Composable
fun PresetTile(
    preset: PresetListItem,
    onOpen: () -> Unit,
    selected: Boolean = false,
    onToggle: (() -> Unit)? = null,
    imageRatio: Float = 0.75f,
) {
    // One shape instance serves both clip and border, so the outline follows the same corners the
    // content is cut to.
    val shape = RoundedCornerShape(12.dp)
    // aspectRatio sizes the height from the full width: with the default 0.75, a 300 dp wide card
    // is 400 dp tall. clip comes before background, so the fill is cut to the rounded shape.
    // clickable makes the whole card open the preset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(imageRatio)
            .clip(shape)
            .border(if (selected) 1.5.dp else 0.5.dp, if (selected) Brand else BorderSubtle, shape)
            .background(Color(0xFF101014))
            .clickable(onClick = onOpen),
    ) {
        // Read once into a local. A null, empty or whitespace-only URL takes the placeholder
        // branch.
        val coverUrl = preset.coverUrl
        if (!coverUrl.isNullOrBlank()) {
            // Crop fills the card's ratio and cuts off whatever part of the image does not match
            // it. maxSize 480 is passed through as given.
            LocalPublishingImage(
                uri = coverUrl,
                description = preset.name,
                maxSize = 480,
                scale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Placeholder text shown when there is no usable cover URL.
                Text("暂无封面", color = TextSecondary, fontSize = 12.sp)
            }
        }
        // Drawn above the card, so its own onClick takes the tap instead of opening the preset.
        if (onToggle != null) {
            // Selected: Brand fill, Check icon, TextOnAccent tint and the remove description.
            // Unselected: translucent dark fill, Add icon, TextPrimary tint and the add
            // description.
            Surface(
                onClick = onToggle,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(28.dp),
                shape = CircleShape,
                color = if (selected) Brand else Color(0x8C0F0F12),
                border = BorderStroke(0.5.dp, StrokeGlass),
            ) {
                Icon(
                    imageVector = if (selected) Icons.Outlined.Check else Icons.Outlined.Add,
                    contentDescription = if (selected) "移出本次使用" else "加入本次使用",
                    modifier = Modifier.padding(5.dp),
                    tint = if (selected) TextOnAccent else TextPrimary,
                )
            }
        }
        // Declared after the cover so it paints on top of it. The 6 dp outer padding insets the
        // caption from the clipped edges.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(6.dp),
            shape = RoundedCornerShape(9.dp),
            color = GlassOnImageBg,
            border = BorderStroke(0.5.dp, BorderSubtle),
        ) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
                // Name and author are each cut to one line with an ellipsis, so long text never
                // makes the caption taller over the cover.
                Text(
                    text = preset.name,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = preset.author.nickname,
                    color = TextSecondary,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
