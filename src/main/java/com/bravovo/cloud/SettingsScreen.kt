/*
 * Renders the settings page as a grouped list of tappable rows, with a confirmation dialog for
 * clearing the image cache and a bottom sheet for submitting feedback. The cache size comes from a
 * LaunchedEffect keyed on clearCacheRequested. That effect runs clearCacheResult on the IO
 * dispatcher, which only measures the directory while the flag is false and empties it first while
 * the flag is true. Feedback progress and messages come from the caller through feedbackState and
 * are reported back through onSubmitFeedback and onFeedback. Only the sheet's visibility is held
 * here.
 */
package com.bravovo.cloud

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 设置。
 */
@Composable
fun SettingsScreen(
    deviceName: String,
    onEdit: () -> Unit,
    onOpenDevice: () -> Unit,
    onLogout: () -> Unit,
    isChecking: Boolean = false,
    onCheckUpdate: () -> Unit = {},
    onOpenLegal: (LegalDocumentType) -> Unit = {},
    feedbackState: FeedbackUiState = FeedbackUiState(),
    onSubmitFeedback: (String, String, String) -> Unit = { _, _, _ -> },
    onFeedback: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The context is read during composition so the IO block can reach cacheDir without touching
    // composition locals off the main thread.
    val context = LocalContext.current
    // True from the moment the dialog is confirmed until the effect finishes clearing. It is both
    // the effect key and the flag that disables the cache row.
    val clearCacheRequested = remember { mutableStateOf(false) }
    // Holds a one-shot message for the cache toast; the dismiss callback resets it to null.
    val cacheToast = remember { mutableStateOf<String?>(null) }
    // Stays null until the first measurement succeeds, so the subtitle shows "计算中" until then.
    val cacheSizeBytes = remember { mutableStateOf<Long?>(null) }
    val feedbackVisible = remember { mutableStateOf(false) }
    val confirmClearCache = remember { mutableStateOf(false) }

    // Each change of the key relaunches the effect. The first composition (false) measures only.
    // Confirming (true) clears, then measures. Resetting to false at the end relaunches it once
    // more for a measure-only pass.
    LaunchedEffect(clearCacheRequested.value) {
        val result = withContext(Dispatchers.IO) {
            clearCacheResult(context, clearCacheRequested)
        }
        // A failed run leaves the previous size in place. If the very first measurement fails, the
        // subtitle stays at "计算中".
        if (result.isSuccess) cacheSizeBytes.value = result.getOrNull()
        // The toast appears only for a clearing run. It shows the exception's message when there
        // is one, otherwise the success text.
        if (clearCacheRequested.value) cacheToast.value = result.exceptionOrNull()?.message ?: "缓存已清理"
        // This re-enables the cache row. Because the key changes, it also triggers the follow-up
        // measure-only run.
        clearCacheRequested.value = false
    }
    // Clearing the state on dismiss means the next clear sets a fresh value for the toast to show.
    ToastEffect(toast = cacheToast.value, onDismiss = { cacheToast.value = null })
    // When the feedback toast is dismissed, the sheet closes only if the caller reports the
    // feedback as submitted. onFeedback is then called either way.
    ToastEffect(
        toast = feedbackState.message,
        onDismiss = {
            if (feedbackState.submitted) feedbackVisible.value = false
            onFeedback()
        },
    )

    // The byte count is shown in binary megabytes with one decimal, e.g. 5,242,880 bytes /
    // 1,048,576 = "5.0 MB".
    val cacheSizeText = cacheSizeBytes.value
        ?.let { String.format("%.1f MB", it / 1_048_576.0) }
        ?: "计算中"

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        Text("设置", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(14.dp))

        GroupedList {
            SettingsGlassRow(
                icon = Icons.Outlined.Person,
                title = "编辑资料",
                onClick = onEdit,
            )
            SettingsGlassRow(
                icon = Icons.Outlined.Phone,
                title = "我的设备",
                subtitle = deviceName,
                onClick = onOpenDevice,
            )
            // This row is disabled while a clear is in flight and has no chevron. Tapping it only
            // opens the confirmation dialog; the clear itself starts from the dialog.
            SettingsGlassRow(
                icon = Icons.Outlined.Delete,
                title = "清理缓存",
                subtitle = cacheSizeText,
                enabled = !clearCacheRequested.value,
                showChevron = false,
                onClick = { confirmClearCache.value = true },
            )
            // While the caller reports a check in progress, the row shows "检查中" and ignores taps.
            SettingsGlassRow(
                icon = Icons.Outlined.Update,
                title = "版本更新",
                subtitle = if (isChecking) "检查中" else null,
                enabled = !isChecking,
                onClick = onCheckUpdate,
            )
            SettingsGlassRow(
                icon = Icons.Outlined.Description,
                title = "用户协议",
                onClick = { onOpenLegal(LegalDocumentType.TERMS) },
            )
            SettingsGlassRow(
                icon = Icons.Outlined.Description,
                title = "隐私政策",
                onClick = { onOpenLegal(LegalDocumentType.PRIVACY) },
            )
            // onFeedback is called before the sheet opens, giving the caller a chance to act on
            // its feedback state before the sheet is shown.
            SettingsGlassRow(
                icon = Icons.Outlined.Feedback,
                title = "用户反馈",
                onClick = {
                    onFeedback()
                    feedbackVisible.value = true
                },
            )
            // As the last row in the group, it omits the divider.
            SettingsGlassRow(
                icon = Icons.Outlined.Close,
                title = "退出登录",
                color = statusError,
                showChevron = false,
                showDivider = false,
                onClick = onLogout,
            )
        }
    }

    // The sheet is composed only while visible, so its remembered draft fields start empty each
    // time it reopens.
    if (feedbackVisible.value) {
        FeedbackSheet(
            isSubmitting = feedbackState.isSubmitting,
            onDismiss = {
                if (!feedbackState.isSubmitting) feedbackVisible.value = false
            },
            onSubmit = onSubmitFeedback,
        )
    }

    if (confirmClearCache.value) {
        // Confirming closes the dialog and raises clearCacheRequested in the same click. The
        // running effect then sees the new key and starts clearing.
        AlertDialog(
            onDismissRequest = { confirmClearCache.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearCache.value = false
                    clearCacheRequested.value = true
                }) { Text("清理", fontWeight = FontWeight.Medium) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearCache.value = false }) { Text("取消") }
            },
            title = { Text("清理缓存") },
            text = { Text("清理后下次打开图片需要重新加载。") },
            containerColor = glassDialogBg,
        )
    }
}

/**
 * Called on IO. When a clear was requested, empties the publishing image cache (memory and the
 * cacheDir/publishing-images files) first; either way returns the bytes that directory still holds.
 */
private fun clearCacheResult(context: Context, clearRequested: MutableState<Boolean>): Result<Long> = runCatching {
    // This is the same directory whose size the settings row displays.
    val directory = File(context.cacheDir, "publishing-images")
    if (clearRequested.value) {
        // The in-memory entries are evicted too, so images aren't served from memory after their
        // files are gone.
        PublishingImageCache.memory.evictAll()
        // listFiles returns null when the directory does not exist, so nothing is deleted. Only
        // the children are removed; the directory itself is kept.
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }
    // File sizes are summed with directories skipped. A missing directory yields only its root,
    // which is not a file, so the result is 0.
    directory.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}

/**
 * Draws one row: an icon tile, a title, an optional subtitle and an optional chevron. The whole
 * column, including the divider, is the click target, and taps are ignored when enabled is false.
 * The color parameter tints both the icon and the title.
 */
@Composable
private fun SettingsGlassRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    color: Color = textPrimary,
    enabled: Boolean = true,
    showChevron: Boolean = true,
    showDivider: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
            }
            Spacer(Modifier.width(12.dp))
            // The title's weight of 1f fills the free space, which pushes the subtitle and chevron
            // to the row's end.
            Text(title, color = color, fontSize = 14.sp, modifier = Modifier.weight(1f))
            if (subtitle != null) {
                Text(subtitle, color = textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
            }
            if (showChevron) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = textTertiary,
                )
            }
        }
        if (showDivider) {
            HorizontalDivider(thickness = 0.5.dp, color = borderSubtle)
        }
    }
}

/**
 * Keeps the feedback draft (category, content, contact) in local state. Submit passes the values
 * straight to onSubmit. The sheet does not clear or close itself after submitting; closing is
 * handled by the parent's toast dismiss and onDismiss logic.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedbackSheet(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (category: String, content: String, contact: String) -> Unit,
) {
    // Holds one of the three keys listed below. Its default is the first chip.
    val category = remember { mutableStateOf("SUGGESTION") }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // The sheet refuses to hide while submitting, so a swipe cannot leave it hidden but composed.
    val submitting = rememberUpdatedState(isSubmitting)

    // The state's confirmValueChange lambda is created once. It reads isSubmitting through
    // rememberUpdatedState, so it sees the current value rather than the one from the first
    // composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(confirmValueChange = { it != SheetValue.Hidden || !submitting.value }),
        containerColor = glassSheetBg,
        contentColor = textPrimary,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("用户反馈", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            // Each chip maps its value key to a label. The key is what onSubmit receives. The
            // selected chip gets a filled background, and the others use the glass style.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf(
                    "SUGGESTION" to "功能建议",
                    "BUG" to "问题反馈",
                    "OTHER" to "其他",
                ).forEach { (value, label) ->
                    val selected = category.value == value
                    Box(
                        modifier = Modifier
                            .then(
                                if (selected) Modifier.background(surfaceSelected, CircleShape)
                                else Modifier.glass(CircleShape),
                            )
                            .clickable { category.value = value }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (selected) textOnAccent else textSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("反馈内容", color = textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { content.value = it.take(1000) },
                    placeholder = { Text("最多 1000 字") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = glassBg,
                        unfocusedContainerColor = glassBg,
                        focusedBorderColor = brand,
                        unfocusedBorderColor = strokeGlass,
                    ),
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("联系方式（选填）", color = textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
                OutlinedTextField(
                    value = contact.value,
                    onValueChange = { contact.value = it.take(100) },
                    placeholder = { Text("手机号或邮箱") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = glassBg,
                        unfocusedContainerColor = glassBg,
                        focusedBorderColor = brand,
                        unfocusedBorderColor = strokeGlass,
                    ),
                )
            }

            // Submitting needs at least five characters after trimming, e.g. "  ab  " trims to 2
            // and stays disabled, while "hello" enables it. The untrimmed text is what gets sent.
            PrimaryButton(
                text = if (isSubmitting) "提交中…" else "提交反馈",
                onClick = { onSubmit(category.value, content.value, contact.value) },
                enabled = content.value.trim().length >= 5 && !isSubmitting,
                modifier = Modifier.padding(bottom = 14.dp),
            )
        }
    }
}
