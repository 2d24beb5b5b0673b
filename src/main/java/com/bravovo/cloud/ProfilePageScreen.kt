/*
 * Renders one profile sub-page picked by a destination value: a profile editor, a two-column grid
 * of local drafts with a delete confirmation, or the loaded creations or download-history lists.
 * ProfilePageScreen dispatches on the destination, and for creations and downloads it also
 * branches on ProfilePageState to show a spinner, a failure with retry, or the list. Every change
 * leaves through callbacks (save, back, retry, reuse history, open or delete a draft). The screen
 * itself keeps only transient UI state: the edited text fields and the draft awaiting delete
 * confirmation. Two helpers at the end turn creation and validation status codes into display
 * labels.
 */
package com.bravovo.cloud

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
 * Entry composable. `drafts`, `onOpenDraft` and `onDeleteDraft` default to empty or no-op, so
 * callers that never route to DRAFTS can omit them; `state` is read only for CREATIONS and
 * DOWNLOADS.
 */
@Composable
fun ProfilePageScreen(
    destination: ProfileDestination,
    user: AppUser,
    profile: ProfileUiState,
    state: ProfilePageState,
    onSave: (String, String) -> Unit,
    onUseHistory: (List<DownloadHistoryItem>) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    drafts: List<PresetAuthoringDraft> = emptyList(),
    onOpenDraft: (String) -> Unit = {},
    onDeleteDraft: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        // EDIT and DRAFTS ignore `state` entirely and render from `user`/`profile` and `drafts`.
        when (destination) {
            ProfileDestination.EDIT -> EditProfile(user, profile, onSave, onBack)
            ProfileDestination.DRAFTS -> DraftsList(drafts, onOpenDraft, onDeleteDraft)
            // `state` is not tied to the destination, so a mismatched variant (for example
            // Downloads while on CREATIONS) hits the else branch and draws nothing.
            ProfileDestination.CREATIONS -> when (state) {
                // Loading is matched by equality as a single object, while Failed and Creations
                // are matched by type to read their payloads.
                ProfilePageState.Loading -> PageLoading()
                is ProfilePageState.Failed -> PageFailure(state.message, onRetry)
                is ProfilePageState.Creations -> CreationList(state.items)
                else -> Unit
            }

            ProfileDestination.DOWNLOADS -> when (state) {
                ProfilePageState.Loading -> PageLoading()
                is ProfilePageState.Failed -> PageFailure(state.message, onRetry)
                is ProfilePageState.Downloads -> DownloadList(state.batches, onUseHistory)
                else -> Unit
            }
        }
    }
}

@Composable
private fun EditProfile(
    user: AppUser,
    profile: ProfileUiState,
    onSave: (String, String) -> Unit,
    onBack: () -> Unit
) {
    // Called first in the body so it reacts to `profile.isSaving` on every recomposition,
    // independent of the form below.
    LoadingOverlay(profile.isSaving)
    // Keyed on userUid, so the field is reseeded from the user only when the uid changes and
    // survives configuration changes. A new nickname for the same uid does not overwrite local
    // edits.
    var nickname by rememberSaveable(user.userUid) { mutableStateOf(user.nickname) }
    var bio by rememberSaveable(user.userUid) { mutableStateOf(user.bio) }
    // The callback only navigates back when the message equals that exact success text and isError
    // is false. Any other message, including an error, leaves the user on the form, so changing
    // the success wording elsewhere silently stops the auto-return.
    ToastEffect(profile.message) {
        if (profile.message == "资料保存成功" && !profile.isError) onBack()
    }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("编辑资料", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(user.phoneMasked, color = textSecondary, fontSize = 13.sp)
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("昵称", color = textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                    focusedContainerColor = glassBg, unfocusedContainerColor = glassBg,
                    cursorColor = brand,
                    focusedBorderColor = strokeGlass, unfocusedBorderColor = strokeGlass
                )
            )
        }
        Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("简介", color = textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
            OutlinedTextField(
                value = bio,
                onValueChange = { bio = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 3,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                    focusedContainerColor = glassBg, unfocusedContainerColor = glassBg,
                    cursorColor = brand,
                    focusedBorderColor = strokeGlass, unfocusedBorderColor = strokeGlass
                )
            )
        }
        // The button is disabled while a save is running or when the nickname is blank. "   "
        // counts as blank, but an empty bio is allowed. Values are passed to onSave untrimmed.
        PrimaryButton(if (profile.isSaving) "保存中" else "保存资料", { onSave(nickname, bio) }, enabled = nickname.isNotBlank() && !profile.isSaving, modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun DraftsList(
    drafts: List<PresetAuthoringDraft>,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Plain `remember`, not saveable, so a pending delete confirmation is dropped on configuration
    // change. A null value means no dialog.
    var selectedDraft by remember { mutableStateOf<PresetAuthoringDraft?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "草稿",
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 14.dp),
        )
        if (drafts.isEmpty()) {
            EmptyListState("还没有草稿")
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Builds exactly two equal-weight columns. The `column` index is 0 or 1.
                repeat(2) { column ->
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Drafts are dealt alternately by list position. With 5 drafts, indices 0,
                        // 2 and 4 go left and 1 and 3 go right, so reading order runs row by row
                        // across both columns. Each column filters the full list.
                        drafts.filterIndexed { index, _ -> index % 2 == column }.forEach { draft ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(200.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .border(0.5.dp, borderSubtle, RoundedCornerShape(12.dp))
                                    .background(Color(0xFF101014))
                                    .clickable { onOpen(draft.submissionUid) },
                            ) {
                                // Falls back to the first reference image when there is no cover.
                                // Only when both are absent does the placeholder text box render.
                                val coverUri = draft.coverUri ?: draft.referenceUris.firstOrNull()
                                if (coverUri != null) {
                                    LocalPublishingImage(
                                        uri = coverUri,
                                        description = draft.name,
                                        maxSize = 480,
                                        scale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                } else {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(Color(0xFF101014)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text("暂无封面", color = textSecondary, fontSize = 12.sp)
                                    }
                                }
                                // The delete button has its own click handler, so taps on it set
                                // the draft to confirm rather than reaching the card's open
                                // action.
                                Surface(
                                    onClick = { selectedDraft = draft },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(8.dp)
                                        .size(30.dp),
                                    shape = CircleShape,
                                    color = Color(0x8C0F0F12),
                                    border = BorderStroke(0.5.dp, strokeGlass),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = "删除草稿",
                                        modifier = Modifier.padding(6.dp),
                                        tint = textPrimary,
                                    )
                                }
                                // Name and scene caption are overlaid on the bottom of the image
                                // inside a translucent panel.
                                Surface(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .padding(6.dp),
                                    shape = RoundedCornerShape(9.dp),
                                    color = glassOnImageBg,
                                    border = BorderStroke(0.5.dp, borderSubtle),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                    ) {
                                        // Blank names display a fallback label. The same fallback
                                        // appears in the delete dialog text.
                                        Text(
                                            text = draft.name.ifBlank { "未命名预设" },
                                            color = textPrimary,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // Uses the scenes list when non-empty, otherwise the
                                        // single `scene` if it is not blank, otherwise nothing.
                                        // The result is joined with " · ". For example, scenes [A,
                                        // B] gives "A · B", while scenes [] with scene "" gives
                                        // the "no scene" placeholder.
                                        val scenes = draft.scenes.ifEmpty {
                                            listOfNotNull(draft.scene.takeIf(String::isNotBlank))
                                        }.joinToString(" · ").ifBlank { "未选择场景" }
                                        Text(
                                            "本地草稿 · $scenes",
                                            color = textSecondary,
                                            fontSize = 10.sp,
                                            modifier = Modifier.padding(top = 2.dp),
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the scrolling Column, so it is not part of the scroll content.
    // Confirm calls onDelete with the draft's submissionUid and then clears the selection. Cancel
    // and outside dismissal only clear it.
    selectedDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { selectedDraft = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete(draft.submissionUid)
                        selectedDraft = null
                    }
                ) { Text("Delete", color = statusError) }
            },
            dismissButton = {
                TextButton(onClick = { selectedDraft = null }) { Text("Cancel", color = textPrimary) }
            },
            title = { Text(text = "删除草稿", color = textPrimary) },
            text = {
                Text(
                    text = "删除后无法恢复“${draft.name.ifBlank { "未命名预设" }}”。",
                    color = textSecondary,
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = glassDialogBg,
        )
    }
}

@Composable
private fun CreationList(list: List<CreationSummary>) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("我的创作", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The empty-state message is shown on an empty list. The forEach that follows then draws
        // nothing.
        if (list.isEmpty()) EmptyListState("还没有创作")
        // Creations are rendered in the order given. Each card shows the name, an optional summary
        // and a combined status line.
        list.forEach { creation ->
            Surface(shape = RoundedCornerShape(14.dp), color = glassBg, border = BorderStroke(0.5.dp, strokeGlass), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(creation.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (creation.summary.isNotBlank()) Text(creation.summary, color = textSecondary, fontSize = 13.sp)
                    // Both codes are mapped through the helpers below. For example, "PUBLISHED",
                    // version 3 and "PASSED" produce the published label, "v3" and the passed
                    // label, joined with " · ".
                    Text("${creationStatus(creation.status)} · v${creation.latestVersion} · ${validationStatus(creation.validationStatus)}", color = brand, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun DownloadList(
    list: List<DownloadHistoryBatch>,
    onUse: (List<DownloadHistoryItem>) -> Unit
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("下载历史", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The empty state is shown when there are no batches at all. A batch whose items are all
        // unavailable still renders, just without a reuse button.
        if (list.isEmpty()) EmptyListState("还没有成功使用记录")
        list.forEach { batch ->
            val usable = batch.items.filter { it.available }
            Surface(shape = RoundedCornerShape(14.dp), color = glassBg, border = BorderStroke(0.5.dp, strokeGlass), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keeps only the first ten characters of completedAt. Shorter strings are
                    // shown whole.
                    Text(batch.completedAt.take(10), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Every item is listed, available or not, each with a colored availability
                    // label.
                    batch.items.forEach { item ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(item.name, color = textPrimary, fontSize = 13.sp)
                            Text(if (item.available) "可再次使用" else "当前不可用", color = if (item.available) statusVerified else statusError, fontSize = 12.sp)
                        }
                    }
                    // Appears only when at least one item is available. A batch of 3 with 2
                    // available shows a count of 2 and passes just those 2 items.
                    if (usable.isNotEmpty()) PrimaryButton("再次选择 ${usable.size} 个", { onUse(usable) }, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

@Composable
private fun PageLoading() {
    // Reuses the overlay with a constant `true`, centered on a full-size column, as the page-level
    // spinner.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { LoadingOverlay(true) }
}

@Composable
private fun PageFailure(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The failure message is surfaced through ToastEffect rather than drawn as text. Only the
        // retry button stays on screen, and it calls onRetry.
        ToastEffect(message)
        PrimaryButton("重新加载", onRetry, modifier = Modifier.width(160.dp))
    }
}

/**
 * Any code other than the two listed, including empty, falls back to the draft label.
 */
private fun creationStatus(value: String): String = when (value) {
    "PUBLISHED" -> "已发布"
    "TAKEN_DOWN" -> "已下架"
    else -> "草稿"
}

/**
 * Any code other than PASSED or FAILED, including empty, displays as pending validation.
 */
private fun validationStatus(value: String): String = when (value) {
    "PASSED" -> "校验通过"
    "FAILED" -> "校验失败"
    else -> "待校验"
}
