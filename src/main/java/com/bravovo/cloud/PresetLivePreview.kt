/*
 * Builds a before-and-after colour preview for a set of raw parameters. The image URI is picked
 * from a local photo, the chosen sample, or the current scene's first sample. That image is
 * decoded in a produceState coroutine, downscaled, then rendered with rawParameters on
 * Dispatchers.Default. The rendered bitmap feeds a 64-bin luma histogram and goes back to the
 * caller through onRenderedBitmapChanged. It is drawn under the unprocessed preview, which is
 * clipped to the width fraction set by horizontal drags. Below the preview, the scene catalog
 * state drives the scene chips, the local-photo chips and a sample thumbnail row; every selection
 * change leaves through the callbacks.
 */
package com.bravovo.cloud

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 调色实时预览容器：原图 / 着色图 双图叠加 + 拖拽对比滑杆。
 *
 * - 上半部分：原图 + 着色图（同尺寸叠加），中央一根可拖拽的竖杠分隔线。
 *   拖动滑杆：左侧显示原图，右侧显示着色后效果。
 * - 下半部分：场景 FilterChip 行 + 「本地照片」入口；选中场景会刷新 sampleImages，
 *   副行展示当前场景的示例图，点击切换预览用底图。
 *
 * 着色图在后台协程（Dispatchers.Default）渲染，避免主线程重计算。
 */
@Composable
internal fun PresetLivePreview(
    rawParameters: Map<String, String>,
    sceneCatalogState: SceneCatalogState,
    sceneUid: String?,
    sampleUri: String?,
    onSelectScene: (sceneUid: String, defaultSample: String?) -> Unit,
    onSelectSample: (String) -> Unit,
    onRetryScenes: () -> Unit,
    localPhotoUri: String?,
    onPickLocalPhoto: () -> Unit,
    onClearLocalPhoto: () -> Unit,
    onRenderedBitmapChanged: (Bitmap?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Scenes are empty unless the catalog is Ready, so currentScene is null while it is Loading or
    // Failed, even when sceneUid is set.
    val scenes = (sceneCatalogState as? SceneCatalogState.Ready)?.items.orEmpty()
    val currentScene = scenes.firstOrNull { it.sceneUid == sceneUid }

    // Priority is local photo, then the explicit sample, then the scene's first sample. With
    // localPhotoUri null, sampleUri null and a scene whose samples are [a, b], the preview uses a.
    // Any non-null local photo wins over every sample.
    val activeSampleUri = localPhotoUri
        ?: sampleUri
        ?: currentScene?.sampleImages?.firstOrNull()?.url

    // Fraction of the preview width, from 0 to 1, at which the unprocessed image stops and the
    // rendered one shows through. It starts centred.
    var dragPosition by remember { mutableFloatStateOf(0.5f) }
    // 直方图 HUD 显隐状态：默认开，顶部的开关可以关掉
    var histogramVisible by remember { mutableStateOf(true) }

    // 解码原图为软件位图，长边 640
    val originalBitmap by produceState<Bitmap?>(initialValue = null, activeSampleUri) {
        // The producer restarts whenever activeSampleUri changes, and a null or blank URI yields
        // no bitmap. That sends the preview to its placeholder branch below.
        value = if (activeSampleUri.isNullOrBlank()) null
        else decodeSoftwareBitmap(context, activeSampleUri, 640)
    }

    // 降采样到 640 供实时预览
    val previewBitmap = remember(originalBitmap) {
        // Recomputed only when the decoded bitmap instance changes. It stays null while decoding
        // is pending or when there is no URI.
        originalBitmap?.let { bmp ->
            XiaomiPresetRenderer.downscaleForPreview(bmp, 640)
        }
    }

    // 着色产物
    // A new preview bitmap starts over from null, so another sample never shows the last one's effect.
    val processedBitmap by key(previewBitmap) {
        // Keyed on both the preview bitmap and rawParameters, so any parameter edit starts a new
        // render and cancels the previous producer coroutine. The last rendered image stays
        // visible until the new result is assigned, because the state itself is only reset by the
        // surrounding key.
        produceState<Bitmap?>(initialValue = null, previewBitmap, rawParameters) {
            value = if (previewBitmap == null) null
            else withContext(Dispatchers.Default) {
                // Any exception from rendering becomes null and falls back to the unprocessed preview,
                // so both halves of the slider then show the same image instead of going blank.
                runCatching {
                    XiaomiPresetRenderer.renderPreview(previewBitmap, rawParameters)
                }.getOrNull() ?: previewBitmap   // 失败兜底：原图直出，避免黑屏
            }
        }
    }

    // 直方图数据：着色结果变化时重新计算，64 bin
    val histogram = remember(processedBitmap) {
        // Null whenever nothing has been rendered yet, which also hides the HUD below.
        processedBitmap?.let {
            XiaomiPresetRenderer.computeLumaHistogram(it, 64)
        }
    }

    // 把当前 processedBitmap 同步给调用方（onRenderedBitmapChanged）
    LaunchedEffect(processedBitmap) {
        // Runs on every new processedBitmap, null included. The caller therefore also hears when
        // the preview is cleared, such as after switching samples.
        onRenderedBitmapChanged(processedBitmap)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // === 主预览区（4:3） ===
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f),
            shape = RoundedCornerShape(16.dp),
            color = GlassBg,
            border = BorderStroke(0.5.dp, StrokeGlass),
        ) {
            // Both images, the divider and the labels share this box, so the clip edge, the drawn
            // line and the touch position all use the same width.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .pointerInput(previewBitmap != null) {
                        // The gesture block is keyed on whether a preview exists. It restarts when
                        // a preview appears or disappears, and while none exists it accepts no
                        // drags.
                        if (previewBitmap == null) return@pointerInput
                        // Both the initial touch and each move map x to a width fraction and clamp
                        // it. For example, on a 1000 px box a touch at 250 px gives 0.25, and a
                        // drag to -30 px gives 0.
                        detectDragGestures(
                            onDragStart = { offset ->
                                dragPosition = (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                            },
                            onDrag = { change, _ ->
                                dragPosition = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Each ImageBitmap wrapper is remembered per bitmap, so a recomposition caused by
                // dragging does not wrap the bitmaps again.
                val localOriginal = remember(previewBitmap) { previewBitmap?.asImageBitmap() }
                val localProcessed = remember(processedBitmap) { processedBitmap?.asImageBitmap() }
                // Both bitmaps are required. After a sample change processedBitmap is null until
                // the new render finishes, so the spinner branch shows instead of a half-filled
                // comparison.
                if (localOriginal != null && localProcessed != null) {
                    // 底图 = 着色后；上层 = 原图裁切到 dragPosition 范围
                    Image(
                        bitmap = localProcessed,
                        contentDescription = "调色后预览",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Drawn above the rendered image with the same size and Crop scaling, so the
                    // pixels line up and only the part left of the clip edge differs.
                    Image(
                        bitmap = localOriginal,
                        contentDescription = "原图预览",
                        modifier = Modifier
                            .fillMaxSize()
                            .drawWithContent {
                                // Example: an 800 px wide box with dragPosition 0.25 keeps the
                                // left 200 px of the unprocessed image, and the rendered image
                                // shows on the right 600 px.
                                val clipRight = size.width * dragPosition
                                clipRect(0f, 0f, clipRight, size.height) {
                                    this@drawWithContent.drawContent()
                                }
                            },
                        contentScale = ContentScale.Crop,
                    )
                    // 对比分隔竖杠（视觉提示）
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(2.dp)
                                .offset(x = 0.dp)
                                .align(Alignment.CenterStart)
                        )
                    }
                    // 滑杆的可视控件
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Uses the same width times dragPosition as the clip in the image above,
                        // so the drawn handle sits exactly on the before/after boundary.
                        val sx = size.width * dragPosition
                        drawLine(
                            color = Brand,
                            start = Offset(sx, 0f),
                            end = Offset(sx, size.height),
                            strokeWidth = 2.dp.toPx(),
                        )
                        // The larger brand-coloured disc with a smaller black disc on top forms a
                        // ring-shaped handle centred vertically on the line.
                        drawCircle(
                            color = Brand,
                            radius = 12.dp.toPx(),
                            center = Offset(sx, size.height / 2f),
                        )
                        drawCircle(
                            color = Color.Black,
                            radius = 5.dp.toPx(),
                            center = Offset(sx, size.height / 2f),
                        )
                    }
                    // 顶部标签行：原图 / 直方图开关 / 效果
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Left label marks the unprocessed side and right label marks the rendered
                        // side, matching the clip direction.
                        Surface(
                            shape = CircleShape,
                            color = Color(0x99000000),
                        ) {
                            Text("原图", color = TextPrimary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Toggling only hides or shows the HUD. The histogram keeps being
                            // recomputed from each rendered bitmap regardless.
                            Surface(
                                modifier = Modifier.clickable { histogramVisible = !histogramVisible },
                                shape = CircleShape,
                                color = Color(0x99000000),
                            ) {
                                Text(
                                    text = if (histogramVisible) "直方图 · 开" else "直方图 · 关",
                                    color = if (histogramVisible) Brand else TextSecondary,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            }
                            Surface(
                                shape = CircleShape,
                                color = Color(0x99000000),
                            ) {
                                Text("效果", color = Brand, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                            }
                        }
                    }
                    // 直方图 HUD（右下角）：显示当前亮度分布，宽 110dp 高 42dp
                    if (histogramVisible && histogram != null) {
                        HistogramHud(
                            histogram = histogram,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(10.dp)
                                .size(width = 110.dp, height = 42.dp),
                        )
                    }
                } else {
                    // 转圈提示：原图尚未解码完成
                    if (!activeSampleUri.isNullOrBlank()) {
                        // A non-blank URI with no bitmaps yet covers both the decode and the first
                        // render, so one spinner stands for both stages.
                        CircularProgressIndicator(
                            modifier = Modifier.size(26.dp),
                            color = Brand,
                        )
                    } else {
                        // Without any URI, the message tells a catalog that is still loading apart
                        // from one that offers no sample image.
                        Text(
                            text = if (sceneCatalogState is SceneCatalogState.Loading) "场景加载中..." else "暂无预览参考图",
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // === 副行：场景 chips + 本地照片 ===
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row mirrors the catalog state: a small spinner while loading, a single retry
            // chip on failure, and one chip per scene when ready.
            when (sceneCatalogState) {
                SceneCatalogState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Brand)
                }
                is SceneCatalogState.Failed -> {
                    FilterChip(
                        selected = false,
                        onClick = onRetryScenes,
                        label = { Text("场景加载失败，点击重试") },
                    )
                }
                is SceneCatalogState.Ready -> {
                    // A scene chip shows as selected only when no local photo is active. Tapping a
                    // chip clears the local photo first, so the chosen scene's sample can take
                    // over the preview, then passes the scene's first sample URL as its default.
                    sceneCatalogState.items.forEach { item ->
                        FilterChip(
                            selected = localPhotoUri == null && sceneUid == item.sceneUid,
                            onClick = {
                                onClearLocalPhoto()
                                onSelectScene(item.sceneUid, item.sampleImages.firstOrNull()?.url)
                            },
                            label = { Text(item.name, fontSize = 12.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = GlassBg,
                                labelColor = TextSecondary,
                                selectedContainerColor = Color(0x33FF9F0A),
                                selectedLabelColor = Brand,
                            ),
                        )
                    }
                }
            }
            // Always present whatever the catalog state, so a local photo can be previewed even
            // when scenes failed to load.
            FilterChip(
                selected = localPhotoUri != null,
                onClick = onPickLocalPhoto,
                label = { Text(if (localPhotoUri != null) "更换本地图" else "本地照片", fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = GlassBg,
                    labelColor = TextPrimary,
                    selectedContainerColor = Color(0x33FF9F0A),
                    selectedLabelColor = Brand,
                ),
            )
            // The clear chip appears only while a local photo is set. Clearing it falls back to
            // sampleUri or the scene's first sample.
            if (localPhotoUri != null) {
                FilterChip(
                    selected = false,
                    onClick = onClearLocalPhoto,
                    label = { Text("清除本地图") },
                )
            }
        }
        // === 当前场景的示例图（点击切换预览底图） ===
        val samples = currentScene?.sampleImages.orEmpty()
        // Thumbnails are shown only without a local photo and with at least two samples, since a
        // single sample leaves nothing to switch to.
        if (localPhotoUri == null && samples.size > 1) {
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                samples.forEach { item ->
                    val isSelected = item.url == sampleUri
                    // Thumbnails are keyed by imageUid, falling back to the URL when the uid is
                    // blank, so each thumbnail keeps its own composition state when the list
                    // changes.
                    key(item.imageUid.ifBlank { item.url }) {
                        Surface(
                            modifier = Modifier
                                .size(width = 64.dp, height = 48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(
                                    width = if (isSelected) 1.5.dp else 0.5.dp,
                                    color = if (isSelected) Brand else BorderSubtle,
                                    shape = RoundedCornerShape(10.dp),
                                )
                                .clickable { onSelectSample(item.url) },
                            shape = RoundedCornerShape(10.dp),
                            color = GlassBg,
                        ) {
                            // The thumbnail is loaded at a size limit of 240, independent of the
                            // 640 used for the main preview.
                            LocalPublishingImage(
                                item.url,
                                item.name.ifBlank { "示例图" },
                                240,
                                ContentScale.Crop,
                                Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 直方图 HUD：极简 path 直接画在 overlay 上。
 *
 * - 背景：半透明黑 + 0.5dp 浅色描边，不抢主预览视线
 * - 曲线：半透明白色填充到底部，最大峰位顶到上沿
 *
 * 空 histogram（长度=0）直接不画。
 */
@Composable
private fun HistogramHud(
    histogram: FloatArray,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color(0x99000000),
        border = BorderStroke(0.5.dp, Color(0x33FFFFFF)),
    ) {
        // The 4 dp inset keeps the curve off the rounded border, so the drawing size is the HUD
        // size minus 8 dp on each axis.
        Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 4.dp)) {
            if (histogram.isEmpty()) return@Canvas
            // When every bin is zero or the maximum is not positive, the divisor falls back to 1.
            // This avoids dividing by zero, and all points then sit on the bottom edge.
            val maxCount = histogram.maxOrNull()?.takeIf { it > 0f } ?: 1f
            // Example: 64 bins on a 64 px wide canvas give stepX 1. Bin i is plotted at x = i, so
            // the last bin lands at 63 and the closing segment carries the outline to the right
            // edge.
            val stepX = size.width / histogram.size.coerceAtLeast(1)
            val path = Path().apply {
                // Starting at the bottom-left and ending at the bottom-right turns the curve into
                // a closed area that drawPath fills down to the baseline.
                moveTo(0f, size.height)
                histogram.forEachIndexed { index, value ->
                    val normalized = (value / maxCount).coerceIn(0f, 1f)
                    val y = size.height * (1f - normalized)
                    lineTo(index * stepX, y)
                }
                lineTo(size.width, size.height)
                close()
            }
            // With no style given, drawPath fills the closed area, producing the translucent white
            // mound over the dark background.
            drawPath(path, Color(0xCCFFFFFF))
        }
    }
}
