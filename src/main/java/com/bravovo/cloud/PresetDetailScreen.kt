/*
 * Renders a preset's detail page from PresetDetailState and CommunityUiState: a top bar, then a
 * loading, failure or content body, plus a delete confirmation dialog. PresetDetailScreen works
 * out whether the user is signed in and owns the preset, and passes these flags down to
 * PresetDetailContent. PresetDetailContent lays out the cover, author and follow pill, reaction
 * pills, the selection button, parameter rows from displayPresetParameters, text sections and
 * reference thumbnails. Every action leaves through a callback. The only state kept here is UI
 * state: whether the menu, the delete dialog or the image preview is open.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Preset detail. Reactions, follow, report and delete need [currentUserUid] (signed in); follow
 * and report are hidden on one's own preset, delete is offered only there, behind a confirm dialog.
 */
@Composable
fun PresetDetailScreen(
    state: PresetDetailState,
    community: CommunityUiState,
    currentUserUid: String?,
    selected: List<PresetListItem>,
    onRetry: () -> Unit,
    onToggleLike: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleFollow: (String) -> Unit,
    onToggleSelection: (PresetListItem) -> Unit,
    onReport: (PresetListItem) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These flags use remember, not rememberSaveable, so an open menu or delete dialog closes when
    // the activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // detail is null while the state is Loading or Failed, which hides the overflow menu and the
    // delete dialog.
    val detail = (state as? PresetDetailState.Ready)?.detail
    val signedIn = currentUserUid != null
    // Either signal is enough. For example, if isOwnPreset is false but the author uid and
    // currentUserUid are both u1, own is true.
    val own = detail != null && (community.isOwnPreset || detail.summary.author.userUid == currentUserUid)

    ToastEffect(community.message)

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsLegalDocumentScreenKt.backIcon)
            Text("预设详情", Modifier.weight(1f), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The menu appears only once the detail has loaded and a user is signed in. The owner
            // gets delete and everyone else gets report, never both.
            if (detail != null && signedIn) {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = "更多", tint = textPrimary)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (own) {
                            // Delete does not call onDelete directly. It closes the menu and sets
                            // confirmDelete, so the dialog below has to be confirmed first.
                            DropdownMenuItem(
                                text = ComposableSingletonsPresetDetailScreenKt.deleteText,
                                onClick = { menuOpen = false; confirmDelete = true },
                            )
                        } else {
                            // Report passes the whole summary item, not just its uid.
                            DropdownMenuItem(
                                text = ComposableSingletonsPresetDetailScreenKt.reportText,
                                onClick = { menuOpen = false; onReport(detail.summary) },
                            )
                        }
                    }
                }
            }
        }
        // In the Ready branch, selection is matched by presetUid and not by object equality, so an
        // item selected from a list screen still counts as this preset.
        when (state) {
            PresetDetailState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brand)
            }
            is PresetDetailState.Failed -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.message, color = textSecondary, fontSize = 14.sp)
                // Retry is left to the caller; this screen does not reset its own state.
                TextButton(onClick = onRetry, content = ComposableSingletonsPresetDetailScreenKt.reloadLabel)
            }
            is PresetDetailState.Ready -> PresetDetailContent(
                detail = state.detail,
                community = community,
                signedIn = signedIn,
                own = own,
                isSelected = selected.any { it.presetUid == state.detail.summary.presetUid },
                onToggleLike = onToggleLike,
                onToggleFavorite = onToggleFavorite,
                onToggleFollow = onToggleFollow,
                onToggleSelection = onToggleSelection,
            )
        }
    }

    // The dialog sits outside the Column so it overlays the page, and it shows only while a loaded
    // detail supplies the uid to delete.
    if (confirmDelete && detail != null) {
        // Confirm clears the flag and then passes only the presetUid to onDelete; dismissing or
        // cancelling only clears the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmDelete = false; onDelete(detail.summary.presetUid) },
                    content = ComposableSingletonsPresetDetailScreenKt.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsPresetDetailScreenKt.cancelLabel)
            },
            title = ComposableSingletonsPresetDetailScreenKt.deleteDialogTitle,
            text = ComposableSingletonsPresetDetailScreenKt.deleteDialogText,
            containerColor = glassDialogBg,
        )
    }
}

@Composable
private fun PresetDetailContent(
    detail: PresetDetail,
    community: CommunityUiState,
    signedIn: Boolean,
    own: Boolean,
    isSelected: Boolean,
    onToggleLike: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleFollow: (String) -> Unit,
    onToggleSelection: (PresetListItem) -> Unit,
) {
    val preset = detail.summary
    // A blank cover URL counts as no cover, so no header image is shown and none is added to the
    // viewer list.
    val cover = preset.coverUrl?.takeIf { it.isNotBlank() }
    // The cover opens first in the viewer, then the references.
    val images = (listOfNotNull(cover) + detail.referenceUrls).distinct()
    // null means no preview is open; otherwise the value is an index into images.
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // Converted to a list of pairs so that rows can be indexed when placing dividers.
    val parameters = displayPresetParameters(detail.rawParameters).toList()
    // While a community change is saving, the pills stay visible but ignore taps, which prevents
    // overlapping toggles.
    val canReact = signedIn && !community.isSaving

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (cover != null) {
            // Index 0 is correct here because the cover, when present, is always first in images.
            LocalPublishingImage(
                uri = cover,
                description = preset.name,
                maxSize = 1080,
                scale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(14.dp)).clickable { previewIndex = 0 },
            )
        }
        Column {
            Text(preset.name, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(preset.author.nickname, Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
                // The follow pill is shown only to a signed-in user who does not own the preset.
                // It is filled while not following, so the call to follow stands out.
                if (signedIn && !own) {
                    DetailPill(if (community.isFollowingAuthor) "已关注" else "关注", !community.isFollowingAuthor, canReact) {
                        onToggleFollow(preset.author.userUid)
                    }
                }
            }
            // The scene list falls back to the single scene when empty, tags get a # prefix, and
            // blanks are dropped. For example, scenes [], scene 街拍 and tags [夜景] give 街拍 · #夜景.
            val labels = (preset.scenes.ifEmpty { listOf(preset.scene) } + preset.tags.map { "#$it" }).filter { it.isNotBlank() }
            if (labels.isNotEmpty()) Text(labels.joinToString(" · "), Modifier.padding(top = 4.dp), color = brand, fontSize = 12.sp)
        }
        if (preset.summary.isNotBlank()) Text(preset.summary, color = textPrimary, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label carries the live count from community, for example 点赞 12, and the pill is
            // filled once liked.
            DetailPill("${if (community.isLiked) "已点赞" else "点赞"} ${community.likeCount}", community.isLiked, canReact) {
                onToggleLike(preset.presetUid)
            }
            DetailPill("${if (community.isFavorited) "已收藏" else "收藏"} ${community.favoriteCount}", community.isFavorited, canReact) {
                onToggleFavorite(preset.presetUid)
            }
            // When signed out, the pills are still drawn but disabled, and this hint explains why.
            if (!signedIn) Text("登录后可点赞、收藏", color = textTertiary, fontSize = 11.sp)
        }
        // The same callback adds or removes; only the label and button style change with the
        // current selection.
        if (isSelected) {
            SecondaryButton("移出本次使用", onClick = { onToggleSelection(preset) })
        } else {
            PrimaryButton("加入本次使用", onClick = { onToggleSelection(preset) })
        }
        if (parameters.isNotEmpty()) {
            DetailSection("参数")
            GroupedList {
                // Every row except the last gets a divider. With three parameters, dividers follow
                // rows 0 and 1.
                parameters.forEachIndexed { i, (key, value) -> GroupedRow(key, value, showDivider = i < parameters.lastIndex) }
            }
        }
        if (detail.description.isNotBlank()) {
            DetailSection("说明")
            Text(detail.description, color = textPrimary, fontSize = 14.sp)
        }
        if (detail.shootingAdvice.isNotBlank()) {
            DetailSection("拍摄建议")
            Text(detail.shootingAdvice, color = textPrimary, fontSize = 14.sp)
        }
        // The thumbnails use a smaller decode size (480) than the cover (1080), since they are
        // drawn at 120 by 160 dp.
        if (detail.referenceUrls.isNotEmpty()) {
            DetailSection("参考图")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tap looks up its URL in the deduplicated images list, so the cover offsets
                // the index. With cover C and references R1 and R2, images is C, R1, R2, and
                // tapping R2 opens index 2. A reference equal to the cover opens index 0.
                detail.referenceUrls.forEachIndexed { i, url ->
                    LocalPublishingImage(
                        uri = url,
                        description = "参考图 ${i + 1}",
                        maxSize = 480,
                        scale = ContentScale.Crop,
                        modifier = Modifier.size(width = 120.dp, height = 160.dp).clip(RoundedCornerShape(12.dp))
                            .clickable { previewIndex = images.indexOf(url) },
                    )
                }
            }
        }
    }

    // Drawn after the Column so the dialog overlays the page; its dismiss callback sets
    // previewIndex back to null.
    previewIndex?.let { ImagePreviewDialog(images, it) { previewIndex = null } }
}

@Composable
private fun DetailSection(title: String) {
    Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/** Brand-filled when [active]; taps only when [enabled]. */
@Composable
private fun DetailPill(text: String, active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .then(if (active) Modifier.background(brand, CircleShape) else Modifier.glass(CircleShape))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (active) textOnAccent else textPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
