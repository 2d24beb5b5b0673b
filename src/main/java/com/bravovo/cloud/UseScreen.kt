/*
 * Renders the use step of the preset flow from a FileDeliveryState supplied by the caller.
 * UseScreen first passes any failure or success message to ToastEffect, then chooses one of five
 * private sections by state and places it in a single scrolling column. The ready section reports
 * removals and the start of preparation through onRemove and onPrepare. The failed section offers
 * onBack and onRetry, and the success section lists the prepared files and tries to launch the
 * still-image camera. All flow state belongs to the caller; the only local state is the
 * camera-launch error inside SuccessUse.
 */
package com.bravovo.cloud

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selected is read only by the success section, for the count in its last instruction step. The
 * ready section lists state.items instead, so the two lists can differ in size.
 */
@Composable
fun UseScreen(
    selected: List<PresetListItem>,
    state: FileDeliveryState,
    onRemove: (PresetListItem) -> Unit,
    onPrepare: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When a Success has both messages set, feedbackMessage wins and historyMessage is used only
    // when feedbackMessage is null. Every other state yields null.
    val rawMessage = when (state) {
        is FileDeliveryState.Failed -> state.message
        is FileDeliveryState.Success -> state.feedbackMessage ?: state.historyMessage
        else -> null
    }

    // This runs before the branch below, so a Failed message reaches ToastEffect and is also shown
    // in the error card of FailedUse.
    ToastEffect(rawMessage)

    // The sections emit several children straight into this column, so their header, cards and
    // buttons are spaced 16 dp apart by this arrangement rather than by a column of their own.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        when (state) {
            // Idle and Loading share one spinner. PermissionRequired draws nothing, which leaves
            // the scrolling column empty.
            FileDeliveryState.Idle, FileDeliveryState.Loading -> LoadingUse()
            is FileDeliveryState.PermissionRequired -> Unit
            is FileDeliveryState.Ready -> ReadyUse(state.items, onRemove, onPrepare)
            is FileDeliveryState.Preparing -> PreparingUse()
            is FileDeliveryState.Failed -> FailedUse(state, onRetry, onBack)
            is FileDeliveryState.Success -> SuccessUse(state, selected)
        }
    }
}

@Composable
private fun LoadingUse() {
    // A polite live region lets accessibility services announce this area when it changes, without
    // interrupting current speech.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 96.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.Center,
    ) {
        LoadingOverlay(visible = true)
    }
}

@Composable
private fun ReadyUse(list: List<UseItem>, onRemove: (PresetListItem) -> Unit, onPrepare: () -> Unit) {
    Column {
        Text("本次使用", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            if (list.isNotEmpty()) "共 ${list.size} 个预设，确认后开始准备" else "还没有选择预设，请返回发现页添加",
            color = textSecondary,
            fontSize = 12.sp,
        )
    }

    // An empty list stops the section after the empty state, so neither the cards nor the button
    // below are drawn.
    if (list.isEmpty()) {
        EmptyListState(message = "暂无选中的预设")
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        list.forEach { item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = glassBg,
                border = BorderStroke(0.5.dp, strokeGlass),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp, 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(item.selected.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // The removal callback receives item.selected, the PresetListItem held by
                        // this UseItem, not the UseItem itself.
                        Text("移除", color = brand, fontSize = 13.sp, modifier = Modifier.clickable { onRemove(item.selected) })
                    }
                    // A null issue draws no extra line, which leaves only the name row in the
                    // card.
                    item.issue?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
                }
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // The button is enabled only when canUse is true for every item, so a single unusable item
    // blocks preparation for the whole list.
    PrimaryButton(text = "使用", onClick = onPrepare, enabled = list.all { it.canUse })
}

@Composable
private fun PreparingUse() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 72.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // This is the same spinner as LoadingUse, shown while the caller's preparation runs, with
        // less vertical padding.
        LoadingOverlay(visible = true)
    }
}

@Composable
private fun FailedUse(
    failed: FileDeliveryState.Failed,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    Text("准备失败", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = statusError.copy(alpha = 0.15f),
        border = BorderStroke(0.5.dp, statusError.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // stage is drawn above the message in the error color, so the user sees which step
            // failed before the detail.
            Text(failed.stage, color = statusError, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(failed.message, color = textPrimary, fontSize = 13.sp)
        }
    }

    // Top alignment keeps both buttons level at their upper edge even if one button is taller than
    // the other.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the width left after the 10 dp gap, so each button gets half.
        Box(modifier = Modifier.weight(1f)) {
            SecondaryButton(text = "返回清单", onClick = onBack)
        }
        Box(modifier = Modifier.weight(1f)) {
            PrimaryButton(text = "重试校验", onClick = onRetry)
        }
    }
}

@Composable
private fun SuccessUse(success: FileDeliveryState.Success, list: List<PresetListItem>) {
    val context = LocalContext.current
    // This state is held only while SuccessUse stays in composition and starts as null each time
    // the section appears.
    var openError by remember { mutableStateOf<String?>(null) }

    // The lambda resets openError to null. A second failed launch then sets the same text again as
    // a real change, which it would not be if the old equal value were still held.
    ToastEffect(openError) { openError = null }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 16.dp, bottom = 14.dp)
                .size(64.dp)
                .clip(CircleShape)
                .background(Color(0x2130D158))
                .border(0.5.dp, Color(0x7330D158), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(32.dp), tint = statusVerified)
        }
        // The heading counts success.files, the files actually prepared, not the selected list.
        Text("已准备 ${success.files.size} 个预设", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(6.dp))

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = glassBg,
        border = BorderStroke(0.5.dp, strokeGlass),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("目录", color = textTertiary, fontSize = 11.sp)
            Text(success.directory, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            success.files.forEach { file ->
                Text(file, color = textSecondary, fontSize = 11.sp)
            }
        }
    }

    Text("接下来，在相机内手动导入", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = glassBg,
        border = BorderStroke(0.5.dp, strokeGlass),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Step four prefers the size of selected and falls back to files.size only when
            // selected is empty. For example, three selected presets with two files shows 3, while
            // none selected with two files shows 2.
            listOf(
                "1. 打开相机专业模式",
                "2. 进入预设导入",
                "3. 选择米调云创 / 待导入目录",
                "4. 选择并导入本次 ${if (list.isNotEmpty()) list.size else success.files.size} 个预设",
            ).forEach { line ->
                Text(line, color = textPrimary, fontSize = 13.sp, lineHeight = 22.sp)
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    PrimaryButton(
        text = "打开相机",
        onClick = {
            try {
                // The intent asks for any app that handles the still-image camera action.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when context is not an
                // Activity.
                val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (_: Exception) {
                // startActivity throws ActivityNotFoundException when no app handles the action.
                // Any exception here is turned into a toast telling the user to open the camera
                // from the home screen.
                openError = "请在桌面手动打开相机应用"
            }
        },
    )
}
