/*
 * Builds the publish tab. Without a Ready import it shows an entry screen that starts online
 * creation or picks a preset ZIP to import. Once the import is Ready it shows a three-step draft
 * editor. The draft itself lives with the caller: every edit goes out through onUpdateDraft as a
 * copied PresetAuthoringDraft, and the editor redraws from the next state it receives. Only
 * UI-local values stay here: the current step, open dialogs, the live-preview source and the map
 * of rendered references.
 */
package com.bravovo.cloud

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 发布：没有草稿时是入口（在线创作 / 导入预设 ZIP）；有草稿时是三步编辑器（参数 → 素材 → 详情）。
 */
@Composable
internal fun PublishScreen(
    importState: ImportState,
    submissionState: PresetSubmissionState,
    hasUnsavedDraft: Boolean,
    sceneCatalogState: SceneCatalogState,
    deviceCatalogState: DeviceCatalogState,
    deviceCompatibilityState: DeviceCompatibilityState,
    onStartOnlineCreate: () -> Unit,
    onStartPublishing: () -> Unit,
    onImportPreset: (Uri) -> Unit,
    onUpdateDraft: (PresetAuthoringDraft) -> Unit,
    onSelectCover: (Uri) -> Unit,
    onSelectReferences: (List<Uri>) -> Unit,
    onApplyRenderedReferences: (List<RenderedReferenceEntry>, Map<String, String>) -> Map<String, String>,
    onSaveDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    onSubmit: () -> Unit,
    onClearSubmissionMessage: () -> Unit,
    onRetryScenes: () -> Unit,
    onRetryDevices: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Driven by both flows, so the overlay covers import loading and submission alike.
    LoadingOverlay(importState is ImportState.Loading || submissionState is PresetSubmissionState.Submitting)
    // GetContent returns null when the user backs out of the picker. That case is dropped, so
    // onImportPreset only receives a real Uri.
    val zipPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onImportPreset) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Drawn before the branch, so submission notices appear on both the entry screen and the
        // editor. Dismissing one calls onClearSubmissionMessage.
        when (submissionState) {
            is PresetSubmissionState.Submitted ->
                PublishNotice("已提交第 ${submissionState.result.versionNumber} 版", false, onClearSubmissionMessage)
            is PresetSubmissionState.Failed -> PublishNotice(submissionState.reason, true, onClearSubmissionMessage)
            else -> Unit
        }
        // Only Ready carries a draft, so every other import state shows the entry screen.
        if (importState is ImportState.Ready) {
            DraftEditor(
                importState, submissionState, hasUnsavedDraft, sceneCatalogState, deviceCatalogState, deviceCompatibilityState,
                onUpdateDraft, onSelectCover, onSelectReferences, onApplyRenderedReferences, onSaveDraft, onDiscardDraft,
                onSubmit, onRetryScenes, onRetryDevices,
            )
        } else {
            Text("发布", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("在线调整参数创作预设，或导入相机导出的预设 ZIP", color = textSecondary, fontSize = 13.sp)
            // An import failure is shown as an error notice. Its dismiss button calls
            // onStartPublishing.
            if (importState is ImportState.Failed) PublishNotice(importState.reason, true, onStartPublishing)
            PrimaryButton("在线创作", onStartOnlineCreate)
            // The picker is filtered to the application/zip MIME type. The button is disabled
            // while an import is loading, so a second import cannot start on top of the first.
            SecondaryButton("导入预设 ZIP", { zipPicker.launch("application/zip") }, enabled = importState !is ImportState.Loading)
        }
    }
}

/**
 * Editor for the draft inside a Ready import. Step 0 edits raw parameters with a live preview,
 * step 1 manages cover and reference images and renders new references, and step 2 edits text,
 * scenes and target devices. A row of back, next and submit buttons follows the steps, and the
 * parameter dialog and the unsaved-draft dialog come last.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DraftEditor(
    ready: ImportState.Ready,
    submissionState: PresetSubmissionState,
    hasUnsavedDraft: Boolean,
    sceneCatalogState: SceneCatalogState,
    deviceCatalogState: DeviceCatalogState,
    deviceCompatibilityState: DeviceCompatibilityState,
    onUpdateDraft: (PresetAuthoringDraft) -> Unit,
    onSelectCover: (Uri) -> Unit,
    onSelectReferences: (List<Uri>) -> Unit,
    onApplyRenderedReferences: (List<RenderedReferenceEntry>, Map<String, String>) -> Map<String, String>,
    onSaveDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    onSubmit: () -> Unit,
    onRetryScenes: () -> Unit,
    onRetryDevices: () -> Unit,
) {
    val draft = ready.draft
    val raw = draft.parsed.rawParameters
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The step survives recreation through rememberSaveable. The dialog flags, the rendered map
    // and the rendering flag use plain remember and are reset then.
    var step by rememberSaveable { mutableStateOf(0) }
    var confirmLeave by remember { mutableStateOf(false) }
    // Key of the parameter being edited. A non-null value opens ParameterChoiceDialog for that
    // key.
    var choiceKey by remember { mutableStateOf<String?>(null) }
    // Live preview source: the chosen scene and sample, or a local photo, which wins.
    var sceneUid by rememberSaveable { mutableStateOf<String?>(null) }
    var sampleUri by rememberSaveable { mutableStateOf<String?>(null) }
    var localPhotoUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Source key to saved rendered image URI. It goes into buildQuickRenderedSources and
    // onApplyRenderedReferences, and is replaced by what the latter returns.
    var renderedBySource by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var rendering by remember { mutableStateOf(false) }
    // Empty until the scene catalogue is Ready.
    val scenes = (sceneCatalogState as? SceneCatalogState.Ready)?.items.orEmpty()
    // Fallback order: explicit pick, then the draft's first scene, then the catalogue's first.
    // With no pick and draft scenes [a, b] this gives a. With no pick, no draft scenes and no
    // catalogue it gives null.
    val activeSceneUid = sceneUid ?: draft.sceneUids.firstOrNull() ?: scenes.firstOrNull()?.sceneUid
    // While true, save, material editing, rendering and submit are all disabled.
    val busy = rendering || submissionState is PresetSubmissionState.Submitting
    // Shared by system back and the exit button. An unsaved draft asks for confirmation first;
    // otherwise the draft is discarded at once.
    val leave = { if (hasUnsavedDraft) confirmLeave = true else onDiscardDraft() }

    // Only the URI string is kept, so rememberSaveable can store it. A cancelled pick keeps the
    // previous photo.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { localPhotoUri = it.toString() } }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(onSelectCover) }
    // At most 5 items per pick. The resulting list goes straight to onSelectReferences, and a
    // cancelled pick delivers an empty list.
    val referencePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5), onSelectReferences)
    val imageOnly = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    // Intercepts system back for the whole editor, so leaving always goes through leave.
    BackHandler(onBack = leave)

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = leave) { Text("退出", color = textSecondary) }
        // A blank name shows a placeholder title instead.
        Text(draft.name.ifBlank { "未命名预设" }, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = onSaveDraft, enabled = !busy) { Text("保存草稿", color = brand) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Step indicator: the label whose index equals step is coloured brand, and the others are
        // tertiary.
        listOf("参数", "素材", "详情").forEachIndexed { index, label ->
            Text("${index + 1} $label", color = if (index == step) brand else textTertiary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
    // The file issue and the parse warnings are shown above every step.
    ready.fileIssue?.let { Text(it, color = statusError, fontSize = 13.sp) }
    draft.parsed.warnings.forEach { Text(it, color = textSecondary, fontSize = 12.sp) }

    when (step) {
        0 -> {
            // Picking a scene sets both the scene and its sample. A local photo, when set, is
            // passed alongside them. Rendered bitmaps reported back are ignored here.
            PresetLivePreview(
                rawParameters = raw,
                sceneCatalogState = sceneCatalogState,
                sceneUid = activeSceneUid,
                sampleUri = sampleUri,
                onSelectScene = { uid, sample -> sceneUid = uid; sampleUri = sample },
                onSelectSample = { sampleUri = it },
                onRetryScenes = onRetryScenes,
                localPhotoUri = localPhotoUri,
                onPickLocalPhoto = { photoPicker.launch(imageOnly) },
                onClearLocalPhoto = { localPhotoUri = null },
                onRenderedBitmapChanged = {},
            )
            // Tapping a row stores its key, which opens the choice dialog at the end of this
            // function.
            PublishingParameterTable(raw) { choiceKey = it }
            // The table lists the filter only once one is set, so the original look gets its own row.
            if (raw[XiaomiPresetCatalog.KEY_FILTER].let { it.isNullOrBlank() || it == XiaomiPresetCatalog.FILTER_NONE_ID }) {
                // Targets KEY_FILTER directly, so the same dialog edits the filter that table rows
                // would open.
                GroupedList { GroupedRow("滤镜", XiaomiPresetCatalog.filterDisplayName(null), showDivider = false, onClick = { choiceKey = XiaomiPresetCatalog.KEY_FILTER }) }
            }
        }
        1 -> {
            PublishingMaterialGallery(
                coverUri = draft.coverUri,
                referenceUris = draft.referenceUris,
                enabled = !busy,
                onPickCover = { coverPicker.launch(imageOnly) },
                onPickReferences = { referencePicker.launch(imageOnly) },
                onSetCover = { onUpdateDraft(draft.copy(coverUri = it)) },
                onRemoveReference = { uri ->
                    val (references, cover) = removePublishingReference(draft.referenceUris, draft.coverUri, uri)
                    onUpdateDraft(draft.copy(referenceUris = references, coverUri = cover))
                },
            )
            // Renders the local photo and the current scene's samples with the preset into references.
            SecondaryButton(if (rendering) "渲染中…" else "用预设渲染参考图", {
                // Set before launching, so the label switches at once and busy disables the other
                // controls.
                rendering = true
                scope.launch {
                    // Sources come from the local photo, the active scene with its sample, the
                    // existing references and the earlier rendered map.
                    val sources = buildQuickRenderedSources(localPhotoUri, scenes.firstOrNull { it.sceneUid == activeSceneUid }, sampleUri, draft.referenceUris, renderedBySource)
                    // Each source is rendered on its own. A thrown failure becomes null and that
                    // source is skipped, so with three sources and one failure, two entries go on.
                    val entries = sources.mapNotNull { source ->
                        runCatching { renderAndSavePresetImage(context, source.uri, raw) }.getOrNull()
                            ?.let { RenderedReferenceEntry(source.sourceKey, it.toString(), source.isPrimaryCustom) }
                    }
                    // The returned map replaces the old one, so the next render starts from it.
                    renderedBySource = onApplyRenderedReferences(entries, renderedBySource)
                    rendering = false
                }
            }, enabled = !busy)
        }
        else -> {
            // Length limits are name 100, summary 300, description 3000 and advice 1000
            // characters. PublishField truncates longer input.
            PublishField("名称", draft.name, 100) { onUpdateDraft(draft.copy(name = it)) }
            PublishField("简介", draft.summary, 300) { onUpdateDraft(draft.copy(summary = it)) }
            PublishField("描述", draft.description, 3000, minLines = 3) { onUpdateDraft(draft.copy(description = it)) }
            PublishField("拍摄建议", draft.shootingAdvice, 1000, minLines = 2) { onUpdateDraft(draft.copy(shootingAdvice = it)) }
            Text("场景", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            when (sceneCatalogState) {
                SceneCatalogState.Loading -> Text("场景加载中…", color = textSecondary, fontSize = 13.sp)
                is SceneCatalogState.Failed -> TextButton(onClick = onRetryScenes) { Text("场景加载失败，点击重试", color = brand) }
                is SceneCatalogState.Ready -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sceneCatalogState.items.forEach { scene ->
                        FilterChip(draft.sceneUids.contains(scene.sceneUid), {
                            // Toggle by XOR: a scene is kept when it is in the draft or is the
                            // tapped one, but not both. With draft [a], tapping b gives [a, b];
                            // tapping a gives []. The result follows catalogue order.
                            val picked = sceneCatalogState.items.filter { (it.sceneUid in draft.sceneUids) != (it.sceneUid == scene.sceneUid) }
                            // Uids, names and the single scene name (the first pick, or empty) are
                            // rewritten together, so they stay consistent.
                            onUpdateDraft(draft.copy(sceneUids = picked.map { it.sceneUid }, scenes = picked.map { it.name }, scene = picked.firstOrNull()?.name.orEmpty()))
                        }, { Text(scene.name) })
                    }
                }
            }
            Text("适用机型", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            when (deviceCatalogState) {
                DeviceCatalogState.Loading -> Text("机型加载中…", color = textSecondary, fontSize = 13.sp)
                is DeviceCatalogState.Failed -> TextButton(onClick = onRetryDevices) { Text(deviceCatalogState.message, color = brand) }
                is DeviceCatalogState.Ready -> {
                    // A draft without targets starts with this phone, or the general device.
                    LaunchedEffect(deviceCatalogState) {
                        // The effect is keyed on the catalogue state, so it reruns when a new
                        // Ready arrives. The emptiness check inside leaves a draft that already
                        // has targets untouched.
                        if (draft.targetDevices.isEmpty()) {
                            // Null unless compatibility is Ready. defaultPublishingTargets then
                            // receives null.
                            val current = (deviceCompatibilityState as? DeviceCompatibilityState.Ready)?.result?.device?.deviceUid
                            // An empty default list writes nothing to the draft.
                            defaultPublishingTargets(deviceCatalogState.items, current).takeIf { it.isNotEmpty() }
                                ?.let { onUpdateDraft(draft.copy(targetDevices = it)) }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        deviceCatalogState.items.forEach { device ->
                            FilterChip(draft.targetDevices.any { it.deviceUid == device.deviceUid }, {
                                onUpdateDraft(draft.copy(targetDevices = togglePublishingTarget(draft.targetDevices, device)))
                            }, { Text(device.displayName) })
                        }
                    }
                }
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Back is hidden on step 0. Next is gated by canAdvancePublishing for the current step.
        // Step 2 shows submit instead, disabled while busy.
        if (step > 0) SecondaryButton("上一步", { step -= 1 }, Modifier.weight(1f))
        if (step < 2) PrimaryButton("下一步", { step += 1 }, Modifier.weight(1f), enabled = canAdvancePublishing(step, draft))
        else PrimaryButton(if (submissionState is PresetSubmissionState.Submitting) "提交中…" else "提交发布", onSubmit, Modifier.weight(1f), enabled = !busy)
    }

    // Picking a value closes the dialog first, then writes raw + (key to value), which replaces an
    // existing key or adds a new one.
    choiceKey?.let { key ->
        ParameterChoiceDialog(raw[key].orEmpty(), parameterChoices(key), { choiceKey = null }) { value ->
            choiceKey = null
            // Only rawParameters inside parsed changes; the other parsed fields are carried over
            // by copy.
            onUpdateDraft(draft.copy(parsed = draft.parsed.copy(rawParameters = raw + (key to value))))
        }
    }
    if (confirmLeave) {
        // Save-and-exit calls onSaveDraft and then onDiscardDraft, in that order. Discard-and-exit
        // skips saving, and dismissing just closes the dialog.
        UnsavedDraftDialog(
            onSaveAndExit = { confirmLeave = false; onSaveDraft(); onDiscardDraft() },
            onDiscardAndExit = { confirmLeave = false; onDiscardDraft() },
            onDismiss = { confirmLeave = false },
        )
    }
}

/** The catalogue's choices for a parameter, or null where the value is typed in. */
private fun parameterChoices(key: String): List<XiaomiOptionItem>? = when (key) {
    XiaomiPresetCatalog.KEY_CV_TYPE -> XiaomiPresetCatalog.cvTypes
    XiaomiPresetCatalog.KEY_APERTURE -> XiaomiPresetCatalog.apertureChoices
    // Pro-mode filters come first, then the compatibility standard filters, all converted to
    // options.
    XiaomiPresetCatalog.KEY_FILTER ->
        (XiaomiPresetCatalog.proModeFilters + XiaomiPresetCatalog.compatStandardFilters).map { XiaomiOptionItem(it.id, it.name) }
    XiaomiPresetCatalog.KEY_METERING -> listOf(XiaomiOptionItem("1", "中央重点"), XiaomiOptionItem("2", "点测光"), XiaomiOptionItem("0", "平均测光"))
    else -> null
}

/**
 * With a choice list, tapping an option picks it at once, and the current value is highlighted.
 * With null choices, it shows a text field and a confirm button that is enabled only for non-blank
 * input.
 */
@Composable
private fun ParameterChoiceDialog(current: String, choices: List<XiaomiOptionItem>?, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Starts from the current value. Input is trimmed on every change, so leading or trailing
    // spaces never reach onPick.
    var typed by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改参数") },
        text = {
            if (choices == null) PublishField("数值", typed, 2000) { typed = it.trim() }
            else Column(Modifier.verticalScroll(rememberScrollState())) {
                choices.forEach { option ->
                    TextButton(onClick = { onPick(option.value) }) { Text(option.label, color = if (option.value == current) brand else textPrimary) }
                }
            }
        },
        confirmButton = { if (choices == null) TextButton(onClick = { onPick(typed) }, enabled = typed.isNotBlank()) { Text("确定", color = brand) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = glassDialogBg,
    )
}

/**
 * Input is cut with take(maxLength): pasting 120 characters into a 100-character field keeps the
 * first 100. minLines of 1 makes the field single-line.
 */
@Composable
private fun PublishField(label: String, value: String, maxLength: Int, minLines: Int = 1, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        label = { Text(label) },
        singleLine = minLines == 1,
        minLines = minLines,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
            focusedContainerColor = glassBg, unfocusedContainerColor = glassBg,
            cursorColor = brand,
            focusedBorderColor = brand, unfocusedBorderColor = strokeGlass,
        ),
    )
}

/** A message with a "知道了" button that clears it. */
@Composable
private fun PublishNotice(text: String, isError: Boolean, onDismiss: () -> Unit) {
    // Error notices use statusError, others statusVerified. The whole text takes the width left
    // beside the button.
    GroupedList {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = if (isError) statusError else statusVerified, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("知道了", color = brand) }
        }
    }
}
