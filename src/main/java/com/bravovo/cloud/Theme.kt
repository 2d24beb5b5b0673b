package com.bravovo.cloud

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Design-system primitives: color tokens (glass layers, ink scale, status,
 * ambient) and the shared components every screen reuses, so screens stay
 * thin and uniform.
 *
 * Blur is emulated with translucent glass layers plus a 0.5dp border; the
 * ambient orbs are three radial gradients inside [AmbientBackground].
 */

// ---------------------------------------------------------------------------
// Ink scale — single source for the colors used across screens.
// ---------------------------------------------------------------------------

/** Brand accent. */
val Brand = Color(0xFFFF9F0A)

/** Page background. */
val SurfacePage = Color(0xFF050507)

/** Selected / pressed soft surface. */
val SurfaceSelected = Color(0xEBFFFFFF) // pressed glass overlay

/** Primary ink. */
val TextPrimary = Color(0xFFF5F5F7)

/** Secondary ink / body text. */
val TextSecondary = Color(0x99EBEBF5)

/** Tertiary ink / hints / inactive. */
val TextTertiary = Color(0x5CEBEBF5)

/** Ink on brand-colored surfaces (dark near-black). */
val TextOnAccent = Color(0xFF0A0A0C)

/** Hairline / glass border. */
val StrokeGlass = Color(0x1FFFFFFF)

/** Subtle border / group divider. */
val BorderSubtle = Color(0x12FFFFFF)

/** Verification accent. */
val StatusVerified = Color(0xFF30D158)

/** Error / destructive red. */
val StatusError = Color(0xFFFF453A)

/** Avatar placeholder background. */
val AvatarFallbackBg = Color(0x29FF9F0A)

/** Avatar placeholder border. */
val AvatarFallbackBorder = Color(0x66FF9F0A)

/** Glass card layer 1. */
val GlassBg = Color(0xD91E1E22)

/** Glass card layer 2 (sheet/dialog). */
val GlassStrongBg = Color(0xF2141418)

/** Glass layer drawn over images. */
val GlassOnImageBg = Color(0x7A0A0A0D)

/** Glass dialog background. */
val GlassDialogBg = Color(0xF21A1A1F)

/** Glass bottom-sheet background. */
val GlassSheetBg = Color(0xED1A1A1F)

/** Ambient orb violet. */
val AmbientViolet = Color(0x80403478)

/** Ambient orb blue. */
val AmbientBlue = Color(0x731A3E60)

/** Ambient orb orange (follows Brand). */
val AmbientOrange = Color(0x12FF9F0A)

// ---------------------------------------------------------------------------
// Aliases — new code should prefer the semantic names above.
// ---------------------------------------------------------------------------

/** Alias of [TextPrimary]. */
val Ink = TextPrimary

/** Alias of [SurfacePage]. */
val Paper = SurfacePage

// ---------------------------------------------------------------------------
// Ambient background — three soft radial orbs over the page base.
// ---------------------------------------------------------------------------

/**
 * Full-bleed page background: solid page fill plus three radial orbs
 * (violet top-right, blue top-left, orange bottom-left).
 */
@Composable
fun AmbientBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier comes first, so the page fill and the orbs follow whatever size or
    // padding the caller applies before fillMaxSize.
    Box(modifier.fillMaxSize().background(SurfacePage)) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The violet center sits 110dp past the right edge and 140dp above the top. Only the
            // lower-left part of its 340dp disc is on screen. The top-right corner is about 178dp
            // from the center, roughly halfway along the fade. drawRect with no size covers the
            // whole canvas, and the gradient is fully transparent beyond the radius.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(AmbientViolet, Color.Transparent),
                    center = Offset(w + 110.dp.toPx(), -140.dp.toPx()),
                    radius = 340.dp.toPx(),
                ),
            )
            // The blue center is fixed off the top-left corner and does not depend on w or h. That
            // corner is about 164dp from the center, inside the 300dp radius.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(AmbientBlue, Color.Transparent),
                    center = Offset(-130.dp.toPx(), -100.dp.toPx()),
                    radius = 300.dp.toPx(),
                ),
            )
            // The orange orb is anchored to h, so it follows the bottom edge at any screen height.
            // The bottom-left corner is about 126dp from the center, well inside the 380dp radius.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(AmbientOrange, Color.Transparent),
                    center = Offset(40.dp.toPx(), h + 120.dp.toPx()),
                    radius = 380.dp.toPx(),
                ),
            )
        }
        // Content is emitted after the Canvas, so it always draws above the orbs.
        content()
    }
}

// ---------------------------------------------------------------------------
// Glass modifier helpers — translucent fill + 0.5dp hairline border in place
// of a real backdrop blur.
// ---------------------------------------------------------------------------

fun Modifier.glass(
    shape: Shape = RoundedCornerShape(12.dp),
    borderWidth: Dp = 0.5.dp,
    borderColor: Color = StrokeGlass,
): Modifier = this
    .background(GlassBg, shape)
    .border(borderWidth, borderColor, shape)
    .clip(shape)

/**
 * This matches glass but uses the denser GlassStrongBg and a 14dp default radius. The fill and
 * border take the shape themselves, and the trailing clip bounds only children and later
 * modifiers.
 */
fun Modifier.glassStrong(
    shape: Shape = RoundedCornerShape(14.dp),
    borderWidth: Dp = 0.5.dp,
    borderColor: Color = StrokeGlass,
): Modifier = this
    .background(GlassStrongBg, shape)
    .border(borderWidth, borderColor, shape)
    .clip(shape)

/**
 * This variant is for overlays on images. It uses a 9dp default radius and defaults to the fainter
 * BorderSubtle instead of StrokeGlass.
 */
fun Modifier.glassOnImage(
    shape: Shape = RoundedCornerShape(9.dp),
    borderWidth: Dp = 0.5.dp,
    borderColor: Color = BorderSubtle,
): Modifier = this
    .background(GlassOnImageBg, shape)
    .border(borderWidth, borderColor, shape)
    .clip(shape)

// ---------------------------------------------------------------------------
// PrimaryButton / SecondaryButton — uniform CTAs, brand and neutral variants.
// ---------------------------------------------------------------------------

/** Filled [Brand] CTA — full width, 48dp, dark text. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The 14dp radius matches SecondaryButton, so the two buttons line up when stacked.
    val shape = RoundedCornerShape(14.dp)
    // The caller's modifier is applied before fillMaxWidth and height. A width or height the
    // caller sets first therefore wins, and fillMaxWidth only fills those constraints.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Brand,
            contentColor = TextOnAccent,
            disabledContainerColor = Brand.copy(alpha = 0.4f),
            disabledContentColor = TextOnAccent.copy(alpha = 0.5f),
        ),
    ) {
        // No color is set here, so the text takes contentColor from the button colors. That color
        // switches to the disabled value automatically.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Neutral glass CTA — full width, 48dp, [TextPrimary] ink on [GlassBg]. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(14.dp)
    val border = androidx.compose.foundation.BorderStroke(0.5.dp, StrokeGlass)
    // Unlike Button, this Surface takes GlassBg and TextPrimary in every state and gets no
    // disabled colors. When enabled is false, only clicks stop.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = shape,
        color = GlassBg,
        border = border,
    ) {
        // Surface passes its minimum size to this Box, so the text is centered within the full
        // 48dp button.
        Box(contentAlignment = Alignment.Center) {
            Text(text, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// ---------------------------------------------------------------------------
// GroupedList / GroupedRow — grouped list surface + key-value row.
// ---------------------------------------------------------------------------

/**
 * Grouped list surface — glass card, cornerRadius 14, no outer padding,
 * content laid out vertically. Pair with [GroupedRow].
 */
@Composable
fun GroupedList(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // This keeps the same 0.5dp StrokeGlass hairline as the glass modifiers, but through Surface
    // so the shape also clips the rows.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = GlassBg,
        border = androidx.compose.foundation.BorderStroke(0.5.dp, StrokeGlass),
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/**
 * Grouped key-value row — 13.sp text, horizontal padding 14, vertical padding 11.
 * Tap-enabled when [onClick] is non-null; trailing [HorizontalDivider] when
 * [showDivider] is true.
 */
@Composable
fun GroupedRow(
    key: String,
    value: String,
    modifier: Modifier = Modifier,
    keyColor: Color = TextSecondary,
    valueColor: Color = TextPrimary,
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // The clickable is on the outer Column, so the tap target and ripple also cover the divider.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Key and value get no weights or line limits. With SpaceBetween they are pushed to
            // opposite edges when there is room.
            Text(key, color = keyColor, fontSize = 13.sp)
            Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // This defaults to true, so the last row in a GroupedList also draws a divider unless the
        // caller passes false.
        if (showDivider) {
            HorizontalDivider(thickness = 0.5.dp, color = BorderSubtle)
        }
    }
}

// ---------------------------------------------------------------------------
// UnsavedDraftDialog — shared exit-confirmation dialog.
// ---------------------------------------------------------------------------

/**
 * Three-action exit-confirmation dialog shown while unsaved edits exist.
 *
 * - "保存草稿并退出" → [onSaveAndExit].
 * - "不保存，直接退出" → [onDiscardAndExit].
 * - "取消" / dismiss → [onDismiss] (stay on screen).
 */
@Composable
fun UnsavedDraftDialog(
    onSaveAndExit: () -> Unit,
    onDiscardAndExit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A back press or an outside tap calls onDismiss, the same as "取消". Dismissing this way never
    // saves and never discards.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.width(300.dp),
            shape = RoundedCornerShape(16.dp),
            color = GlassDialogBg,
            border = androidx.compose.foundation.BorderStroke(0.5.dp, StrokeGlass),
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "保存草稿？",
                    modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 6.dp),
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "当前编辑内容尚未保存，保存后可在「我的 · 创作」中继续",
                    modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
                    color = TextSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
                HorizontalDivider(thickness = 0.5.dp, color = BorderSubtle)
                // The clickable comes before the padding, so the 12dp vertical padding is inside
                // the tap area and the ripple.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onSaveAndExit)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "保存草稿并退出",
                        color = Brand,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                HorizontalDivider(thickness = 0.5.dp, color = BorderSubtle)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onDiscardAndExit)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // StatusError marks the discard action as destructive, in contrast with the
                    // Brand-colored save action above.
                    Text("不保存，直接退出", color = StatusError, fontSize = 15.sp)
                }
                HorizontalDivider(thickness = 0.5.dp, color = BorderSubtle)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = TextPrimary, fontSize = 15.sp)
                }
            }
        }
    }
}
