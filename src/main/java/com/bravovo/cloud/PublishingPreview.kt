/*
 * Builds the parts of the preset publishing screen: a parameter summary made from a raw
 * key-to-value settings map, a horizontal gallery of reference images plus a cover, and a
 * full-screen pager preview. Image strings pass through decodeBitmapWithAllocator, which picks an
 * ImageDecoder source by scheme; remote strings and strings starting with "/" first go through the
 * disk cache in fetchPublishingImageFile. LocalPublishingImage then keeps the decoded result in
 * PublishingImageCache.memory. buildQuickRenderedSources chooses which sources to render, and
 * mergeRenderedReferences fits each render into the capped reference list using a
 * source-key-to-URI map. Picked images are copied into app storage under a content hash.
 */
package com.bravovo.cloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses the raw value, divides it by 1e9 to get seconds, and returns "AUTO" for null,
 * non-numeric, non-finite or non-positive input. Below one second it shows a rounded reciprocal:
 * 4000000 gives 0.004 s and then "1/250". From one second up it prints at most two decimals with a
 * US-locale dot, so 2500000000 gives "2.5".
 */
fun cameraShutterLabel(value: String?): String { val seconds = value?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }?.div(1_000_000_000) ?: return "AUTO"; if (seconds < 1.0) return "1/${(1 / seconds).roundToLong()}"; return DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).format(seconds) }

/**
 * Draws two cards: a fixed strip of five equal-width columns for the core exposure values, then an
 * optional list from publishingDetailRows. When onSelect is null nothing is clickable. Otherwise
 * every strip column reports its key, but a detail row does so only when parameterChoicesAvailable
 * allows it.
 */
@Composable fun PublishingParameterTable(raw: Map<String, String>, onSelect: ((String) -> Unit)? = null) {
    // An ISO of "0" or "auto" in any letter case shows as AUTO. A missing key leaves the cell
    // blank rather than showing AUTO.
    val iso = raw["pref_qc_camera_iso_key"]?.let { if (it == "0" || it.equals("auto", true)) "AUTO" else it }.orEmpty()
    // Each Triple is (settings key, caption, shown value), and the key is what onSelect receives.
    // The focus column takes no value from raw; it is there so its key can be selected.
    val rows = listOf(
        Triple("pref_camera_whitebalance_key_new", "", XiaomiPresetCatalog.whiteBalanceDisplayLabel(raw["pref_camera_whitebalance_key_new"])),
        Triple("pref_qc_camera_exposuretime_key", "", cameraShutterLabel(raw["pref_qc_camera_exposuretime_key"])),
        Triple("pref_qc_camera_iso_key", "ISO", iso),
        Triple("pref_qc_camera_pro_exposure_value_key", "", raw["pref_qc_camera_pro_exposure_value_key"].orEmpty()),
        Triple("pref_focus_position_key", "", ""),
    )
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = glassBg, border = BorderStroke(0.5.dp, strokeGlass)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f) splits the row evenly among the five columns. maxLines = 1 keeps a long
            // value from making its column taller than the others.
            rows.forEach { (key, label, value) ->
                Column(
                    Modifier
                        .weight(1f)
                        .let { base -> if (onSelect != null) base.clickable { onSelect(key) } else base }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(value, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(label, Modifier.padding(top = 6.dp), color = textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    // Passes editable as true whenever the table is selectable, which leaves out the read-only
    // zoom and lens rows.
    val details = publishingDetailRows(raw, onSelect != null)
    // The spacer and the second card are skipped entirely when none of the detail keys is present.
    if (details.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = glassBg, border = BorderStroke(0.5.dp, strokeGlass)) {
            Column {
                // A divider is drawn only between rows, so the last row has none.
                details.forEachIndexed { i, (key, label, value) ->
                    Row(
                        Modifier.fillMaxWidth().let { base -> if (onSelect != null && parameterChoicesAvailable(key)) base.clickable { onSelect(key) } else base }.padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, color = textSecondary, fontSize = 13.sp)
                        Text(value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    if (i < details.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = borderSubtle)
                }
            }
        }
    }
}

/**
 * Collects optional rows in a fixed order, adding each row only when its key is present in raw.
 * The filter row is also left out for blank values and for the catalog's no-filter id. Zoom and
 * lens rows appear only when not editable, and parameterChoicesAvailable refuses those keys
 * anyway. Style axes keep the order of the catalog's axis list.
 */
fun publishingDetailRows(raw: Map<String, String>, editable: Boolean): List<Triple<String, String, String>> {
    val rows = mutableListOf<Triple<String, String, String>>()
    raw["pref_camera_cv_type_key"]?.let { rows += Triple("pref_camera_cv_type_key", "", XiaomiPresetCatalog.cvTypeDisplayName(it)) }
    raw["pref_camera_shader_coloreffect_key_167"]?.takeIf { it.isNotBlank() && it != XiaomiPresetCatalog.FILTER_NONE_ID }?.let { rows += Triple("pref_camera_shader_coloreffect_key_167", "", XiaomiPresetCatalog.filterDisplayName(it)) }
    raw["pref_camera_pro_aperture_key"]?.let { rows += Triple("pref_camera_pro_aperture_key", "", XiaomiPresetCatalog.apertureDisplayLabel(it)) }
    if (!editable) {
        raw["pref_camera_zoom_retain_key"]?.let { rows += Triple("pref_camera_zoom_retain_key", "", it) }
        // Lens values other than the three matched ones are shown as their raw text.
        raw["pref_camera_manually_lens"]?.let { lens -> rows += Triple("pref_camera_manually_lens", "", when (lens) { "tele" -> ""; "wide" -> ""; "ultra" -> ""; else -> lens }) }
    }
    // Any present auto-exposure mode adds a row, including modes that are not matched.
    raw["pref_camera_autoexposure_key"]?.let { mode -> rows += Triple("pref_camera_autoexposure_key", "", when (mode) { "1" -> ""; "2" -> ""; else -> "" }) }
    raw["pref_camera_raw_key"]?.let { rows += Triple("pref_camera_raw_key", "", it) }
    // Non-zero custom style axes are listed last, with an explicit sign for positive values.
    rows += XiaomiPresetCatalog.customStyleAxes.mapNotNull { axis ->
        val value = raw[axis.key]?.toIntOrNull()?.takeIf { it != 0 } ?: return@mapNotNull null
        Triple(axis.key, axis.label, if (value > 0) "+$value" else value.toString())
    }
    return rows
}

/**
 * Decides whether a detail row opens a choice picker. It returns false for the lens key, the zoom
 * key and every custom style axis key, and true for any other key.
 */
private fun parameterChoicesAvailable(key: String): Boolean {
    if (key == "pref_camera_manually_lens" || key == "pref_camera_zoom_retain_key") return false
    return XiaomiPresetCatalog.customStyleAxes.none { it.key == key }
}
/**
 * Shows the reference thumbnails in a horizontal scroll, with an add tile while fewer than five
 * exist, and the cover tile below them. Tapping a filled thumbnail stores its URI in preview,
 * which opens ImagePreviewDialog over the references plus the cover. The callbacks only report
 * what the user asked for; the caller owns the lists and must pass back updated ones.
 */
@Composable fun PublishingMaterialGallery(coverUri: String?, referenceUris: List<String>, enabled: Boolean, onPickCover: () -> Unit, onPickReferences: () -> Unit, onSetCover: (String) -> Unit = {}, onRemoveReference: (String) -> Unit = {}) {
    var preview by remember { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // key(uri) ties each tile's remembered state, including its decoded image, to the URI.
        // Removing one reference therefore does not shift images onto its neighbours. URIs must be
        // distinct here because they serve as keys.
        referenceUris.forEachIndexed { index, uri -> key(uri) {
            Column(Modifier.width(96.dp), horizontalAlignment = Alignment.Start) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The label is the reference's 1-based position, and the same number is the
                    // remove button's content description.
                    PublishingMaterialTile(uri, "${index + 1}", "", enabled, onPickReferences) { preview = it }
                    IconButton(onClick = { onRemoveReference(uri) }, modifier = Modifier.align(Alignment.TopEnd), enabled = enabled) { Icon(Icons.Outlined.Close, "${index + 1}", Modifier.background(Color(0x99000000), CircleShape).size(20.dp), tint = Color.White) }
                }
                TextButton(onClick = { onSetCover(uri) }, enabled = enabled) { Text("", fontSize = 11.sp) }
            }
        } }
        // The add tile has a null URI, so tapping it calls onPickReferences and its empty onOpen
        // is never used. The limit of 5 matches the maxCount default in the merge helpers.
        if (referenceUris.size < 5) PublishingMaterialTile(null, "", "", enabled, onPickReferences) {}
    }
    Text("", Modifier.padding(top = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
    // The cover tile acts as a pick button while coverUri is null. Once a cover is set, tapping it
    // opens the preview instead.
    PublishingMaterialTile(coverUri, "", "", enabled, onPickCover) { preview = it }
    // Pages are the references followed by the cover, deduplicated, so a cover that is also a
    // reference appears only once. indexOf falls back to page 0 if the selected URI is no longer
    // in the lists. Dismissing the dialog clears preview.
    preview?.let { selected -> ImagePreviewDialog((referenceUris + listOfNotNull(coverUri)).distinct(), (referenceUris + listOfNotNull(coverUri)).distinct().indexOf(selected).coerceAtLeast(0)) { preview = null } }
}
/**
 * With a null uri the tile is an add button that calls onAction and obeys enabled. With a uri it
 * shows a crop decoded at up to 360 pixels and reports the uri to onOpen. That Surface gets no
 * enabled argument, so previews still open while the gallery is disabled.
 */
@Composable private fun PublishingMaterialTile(uri: String?, label: String, hint: String, enabled: Boolean, onAction: () -> Unit, onOpen: (String) -> Unit) {
    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (uri == null) Surface(onClick = onAction, modifier = Modifier.size(96.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), color = glassBg, border = BorderStroke(0.5.dp, strokeGlass)) { Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Icon(Icons.Outlined.Add, null, tint = textSecondary); Text(hint, Modifier.padding(top = 4.dp), color = textSecondary, fontSize = 12.sp) } }
        else {
            Surface(onClick = { onOpen(uri) }, modifier = Modifier.size(96.dp), shape = RoundedCornerShape(12.dp), color = glassBg, border = BorderStroke(0.5.dp, borderSubtle)) { LocalPublishingImage(uri, label, 360, ContentScale.Crop, Modifier.fillMaxSize()) }
        }
        if (uri != null && label == "") TextButton(onClick = onAction, enabled = enabled) { Text(label, color = brand, maxLines = 1) } else Text(label, Modifier.padding(top = 6.dp), color = textSecondary, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * Lists the sources that should be rendered: the local preview photo first, flagged as primary
 * custom, then the scene's samples with the selected one moved to the front. Keys carry a
 * "custom:" or "scene:" prefix and prefer a sample's non-blank imageUid over its URL, so they line
 * up with renderedBySource. The result is capped so that existing plus new references stay within
 * maxCount.
 */
fun buildQuickRenderedSources(localPreviewPhotoUri: String?, activeScene: SceneItem?, selectedSampleUrl: String?, existingRefs: List<String>, renderedBySource: Map<String, String>, maxCount: Int = 5): List<RenderedReferenceSource> {
    val candidates = buildList {
        if (!localPreviewPhotoUri.isNullOrBlank()) add(RenderedReferenceSource("custom:$localPreviewPhotoUri", localPreviewPhotoUri, true))
        val all = activeScene?.sampleImages.orEmpty()
        val selected = all.firstOrNull { it.url == selectedSampleUrl }
        (listOfNotNull(selected) + all.filterNot { it.url == selectedSampleUrl }).forEach { sample ->
            val key = sample.imageUid.ifBlank { null } ?: sample.url
            add(RenderedReferenceSource("scene:$key", sample.url, false))
        }
    }
    // Sources whose rendered image is already among the references don't use up a new slot.
    var limit = existingRefs.size
    // Example with maxCount 5 and two existing refs: an unrendered custom photo raises limit to 3,
    // the first two new samples raise it to 4 and 5, and any further samples are dropped. The
    // primary custom source is kept even when limit is already at maxCount, because the merge puts
    // it first and trims from the end.
    return candidates.mapNotNull { source ->
        val rendered = renderedBySource[source.sourceKey]
        val exists = rendered != null && existingRefs.contains(rendered)
        when {
            source.isPrimaryCustom -> { if (!exists) limit = (limit + 1).coerceAtMost(maxCount); source }
            exists -> source
            limit < maxCount -> { limit += 1; source }
            else -> null
        }
    }
}

/**
 * Applies the newly rendered entries in order, using previousRenderedBySource to find each
 * source's older output. An older output still in the list is replaced in place, or moved to the
 * front for the primary custom source. Without one, a primary custom entry goes to the front and
 * other entries are appended unless already listed. The list is then deduplicated and cut to
 * maxCount, and the map keeps only sources whose output survived.
 */
fun mergeRenderedReferences(existingRefs: List<String>, existingCover: String?, entries: List<RenderedReferenceEntry>, previousRenderedBySource: Map<String, String>, maxCount: Int = 5): MergedReferencesResult {
    val refs = existingRefs.toMutableList(); val rendered = previousRenderedBySource.toMutableMap(); var cover = existingCover
    entries.forEach { entry ->
        val previous = rendered[entry.sourceKey]
        // An older output counts only while it is still in refs. A stale mapping falls through to
        // the insertion branches below.
        if (previous != null && refs.contains(previous)) {
            // entry.uri is removed as well before inserting at 0, so a URI that was already listed
            // is not duplicated.
            if (entry.isPrimaryCustom) { refs.remove(previous); refs.remove(entry.uri); refs.add(0, entry.uri) }
            else refs.indexOf(previous).takeIf { it >= 0 }?.let { refs[it] = entry.uri }
            // A cover that pointed at the replaced image follows it to the new URI.
            if (cover == previous) cover = entry.uri
        } else if (entry.isPrimaryCustom) {
            refs.remove(entry.uri); refs.add(0, entry.uri)
        } else if (!refs.contains(entry.uri)) refs += entry.uri
        // A primary custom render always becomes the cover, whichever branch ran above.
        if (entry.isPrimaryCustom) cover = entry.uri
        rendered[entry.sourceKey] = entry.uri
    }
    // Example: refs [a,b,c,d,e] plus a new primary custom x becomes [x,a,b,c,d,e], and take(5)
    // then drops e.
    val merged = refs.distinct().take(maxCount)
    // A null or blank cover falls back to the first merged reference, or to null when the merged
    // list is empty.
    return MergedReferencesResult(merged, cover?.takeIf { it.isNotBlank() }  ?: merged.firstOrNull(), rendered.filterValues { it in merged })
}
/**
 * Decodes on the IO dispatcher as a software-allocated bitmap, renders the preset parameters onto
 * a preview-sized copy and saves it as a JPEG. It returns null only when decoding fails; renderer
 * and save errors propagate to the caller.
 */
suspend fun renderAndSavePresetImage(context: Context, sourceUri: String, rawParameters: Map<String, String>, maxSize: Int = 960): Uri? = withContext(Dispatchers.IO) {
    val source = decodeSoftwareBitmap(context, sourceUri, maxSize) ?: return@withContext null
    saveRenderedPresetImage(context, XiaomiPresetRenderer.renderPreview(XiaomiPresetRenderer.downscaleForPreview(source, maxSize), rawParameters))
}
/**
 * Streams the picked content into a temporary file while hashing it, then names the final file by
 * its SHA-256 hex digest, so picking the same image twice yields the same file. The extension is
 * png only when the reported MIME type contains "png", otherwise jpg. Unreadable, empty or
 * oversized input throws AppApiException, and the temporary file is deleted on any failure.
 */
fun copyPickedImageToAppStorage(context: Context, uri: Uri): Uri {
    val type = context.contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
    val extension = when { "png" in type -> "png"; else -> "jpg" }
    val directory = File(context.filesDir, "preset-picked").apply { mkdirs() }
    val temp = File(directory, "${UUID.randomUUID()}.tmp")
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        val copied = context.contentResolver.openInputStream(uri)?.use { input ->
            var total = 0L
            temp.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // 52,428,800 bytes is 50 × 1024 × 1024. The check runs before each chunk is
                    // written, so the temporary file never grows past the limit.
                    if (total > 52_428_800L) throw AppApiException("图片不能超过 50MB")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
            total
        } ?: throw AppApiException("无法读取已选择的图片")
        if (copied == 0L) throw AppApiException("无法读取已选择的图片")
        // Each digest byte becomes two lowercase hex digits, which gives a 64-character file name.
        val final = File(directory, "${digest.digest().joinToString("") { "%02x".format(it) }}.$extension")
        // An existing file of the same length is taken as the same content, and the temporary copy
        // is dropped. Otherwise the temporary file is renamed, with copy-and-delete as the
        // fallback when rename fails.
        if (final.isFile && final.length() == copied) temp.delete() else if (!temp.renameTo(final)) { temp.copyTo(final, overwrite = true); temp.delete() }
        Uri.fromFile(final)
    } catch (cause: Throwable) { temp.delete(); throw cause }
}

/**
 * Drops every occurrence of targetUri and clears the cover if it was the target. No other
 * reference is promoted to cover here.
 */
fun removePublishingReference(referenceUris: List<String>, coverUri: String?, targetUri: String): Pair<List<String>, String?> =
    referenceUris.filterNot { it == targetUri } to coverUri.takeUnless { it == targetUri }
/**
 * Shows a spinner while loading, a text placeholder on failure and the image once it is decoded.
 * It looks first in PublishingImageCache.memory under "uri#maxSize", so the same URI at two sizes
 * is cached separately. On a miss it decodes on IO with the default allocator and stores the
 * result. onAspectRatio is called with width divided by height whenever a bitmap is present,
 * including on a cache hit.
 */
@Composable
fun LocalPublishingImage(
    uri: String,
    description: String,
    maxSize: Int,
    scale: ContentScale,
    modifier: Modifier,
    onAspectRatio: (Float) -> Unit = {},
) {
    val context = LocalContext.current
    val cacheKey = "$uri#$maxSize"
    // Keying remember on uri and maxSize resets both states when either one changes, so a reused
    // slot does not keep showing the previous image.
    val bitmap = remember(uri, maxSize) { mutableStateOf(PublishingImageCache.memory[cacheKey]) }
    val failed = remember(uri, maxSize) { mutableStateOf(false) }
    LaunchedEffect(uri, maxSize) {
        // A cache hit skips decoding. This effect restarts on the same keys as the remembered
        // states, so the two stay in step.
        if (bitmap.value != null) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) {
            runCatching {
                decodeBitmapWithAllocator(context, uri, maxSize, useSoftware = false)
                    .asImageBitmap()
                    .also { PublishingImageCache.memory.put(cacheKey, it) }
            }
        }
        // Fetch and decode errors are caught by runCatching and only set failed. No retry happens
        // until uri or maxSize changes.
        bitmap.value = result.getOrNull()
        failed.value = result.isFailure
    }
    // Keying on bitmap.value makes the callback run again once the load finishes.
    LaunchedEffect(uri, bitmap.value) {
        bitmap.value?.let { value -> onAspectRatio(value.width.toFloat() / value.height.toFloat()) }
    }
    Box(
        modifier = modifier.background(Color(0xFFEAE6DF)),
        contentAlignment = Alignment.Center,
    ) {
        val value = bitmap.value
        if (value == null) {
            if (failed.value) {
                Text("", color = ink, fontSize = 12.sp)
            } else {
                CircularProgressIndicator(Modifier.size(24.dp), color = brand)
            }
        } else {
            Image(
                bitmap = value,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
        }
    }
}

/**
 * Uses the same decoding path as LocalPublishingImage but with a software allocator and no
 * caching. Any failure returns null.
 */
suspend fun decodeSoftwareBitmap(
    context: Context,
    uri: String,
    maxSize: Int = 640,
): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        decodeBitmapWithAllocator(context, uri, maxSize, useSoftware = true)
    }.getOrNull()
}

/**
 * Writes JPEG at quality 92 to a fresh random name under cacheDir, so each call creates a new file
 * and never overwrites an earlier one. check throws IllegalStateException if compress reports
 * failure.
 */
fun saveRenderedPresetImage(context: Context, bitmap: Bitmap): Uri {
    val directory = File(context.cacheDir, "preset-rendered").apply { mkdirs() }
    val file = File(directory, "${UUID.randomUUID()}.jpg")
    file.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) { "" }
    }
    return Uri.fromFile(file)
}

/**
 * Chooses the ImageDecoder source from the string. http and https URLs and strings starting with
 * "/" are downloaded to the disk cache, asset reads from the app's assets, file opens the path
 * directly, and any other scheme goes to the content resolver. Decoding then scales the image down
 * to fit maxSize.
 */
internal fun decodeBitmapWithAllocator(
    context: Context,
    uri: String,
    maxSize: Int,
    useSoftware: Boolean,
): Bitmap {
    val parsed = Uri.parse(uri)
    val source = when {
        // A leading "/" is resolved against the API host rather than opened as a local path. Local
        // files must use the file scheme.
        parsed.scheme in listOf("http", "https") || uri.startsWith("/") ->
            ImageDecoder.createSource(fetchPublishingImageFile(context.cacheDir, uri))

        parsed.scheme == "asset" ->
            ImageDecoder.createSource(
                context.assets,
                parsed.path!!.trimStart(*charArrayOf()),
            )

        parsed.scheme == "file" ->
            ImageDecoder.createSource(
                File(
                    requireNotNull(parsed.path) {
                        "无效的本地图片路径"
                    },
                ),
            )

        else ->
            ImageDecoder.createSource(context.contentResolver, parsed)
    }
    // Example: a 4000×3000 image with maxSize 960 gives scale 0.24 and a 960×720 target. A 500×400
    // image keeps scale 1 and its own size.
    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        if (useSoftware) {
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Shrink so the longer side fits maxSize; never upscale.
        val scale = minOf(
            1f,
            maxSize.toFloat() /
                    maxOf(
                        info.size.width,
                        info.size.height,
                    ).coerceAtLeast(1),
        )
        // maxOf(1, …) stops a very thin image from getting a zero dimension after truncation.
        decoder.setTargetSize(
            maxOf(1, (info.size.width * scale).toInt()),
            maxOf(1, (info.size.height * scale).toInt()),
        )
    }
}

/**
 * Resolves uri against the API base URL; an absolute http(s) URL resolves to itself. A non-empty
 * cached file is returned at once. Otherwise the image is downloaded with a 10 s connect timeout
 * and a 20 s read timeout, moved into place, and the cache directory is trimmed.
 */
private fun fetchPublishingImageFile(cacheDir: File, uri: String): File {
    // Relative paths are resolved against the API host.
    val target = URI(BuildConfig.API_BASE_URL.trimEnd(*charArrayOf()) + "/").resolve(uri).toURL()
    val file = PublishingImageCache.file(cacheDir, target.toString())
    if (file.isFile && file.length() > 0L) return file
    // Each load writes its own temporary file, so two views fetching one image cannot share it.
    val temporary = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.tmp")
    return try {
        val connection = target.openConnection()
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.getInputStream().use { input ->
            temporary.outputStream().use { output ->
                var total = 0L
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // 104,857,600 bytes is 100 MiB. Going past it throws IllegalArgumentException,
                    // and the catch block below deletes the partial file.
                    require(total <= 104_857_600L) { "图片超过大小限制" }
                    output.write(buffer, 0, read)
                }
            }
        }
        // Rename is tried first. If it fails, the bytes are copied over any existing cache file
        // and the temporary file is removed.
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
        // Trimming runs only after a download completes, never on a cache hit.
        PublishingImageCache.trimDirectory(requireNotNull(file.parentFile))
        file
    } catch (cause: Throwable) {
        temporary.delete()
        throw cause
    }
}

/**
 * Opens a full-screen, edge-to-edge dialog with a swipeable pager that loads each image at up to
 * 2048 pixels. An empty list shows nothing, initialIndex is clamped into range, and the page
 * counter appears only for two or more images.
 */
@Composable
fun ImagePreviewDialog(images: List<String>, initialIndex: Int = 0, onDismiss: () -> Unit) {
    if (images.isEmpty()) return

    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(images.indices),
        pageCount = { images.size },
    )

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .systemBarsPadding(),
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                LocalPublishingImage(
                    images[page],
                    "图片大图预览 ${page + 1}",
                    2048,
                    ContentScale.Fit,
                    Modifier.fillMaxSize(),
                )
            }

            if (images.size > 1) {
                Text(
                    "${pagerState.currentPage + 1}/${images.size}",
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                    color = Color.White,
                )
            }

            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = Color(0xBB000000),
                    contentColor = Color.White,
                ),
            ) {
                Icon(Icons.Outlined.Close, "关闭")
            }
        }
    }
}
