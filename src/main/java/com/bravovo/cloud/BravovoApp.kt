/*
 * Builds the app's root screen as a stack of routes over three tabs. When the stack is empty, the
 * selected tab and the navigation bar show; otherwise only the top route's page is drawn, and
 * system back pops it. Every page reads MainViewModel state flows and sends user actions back
 * through the Ref wrappers or method references. This code therefore holds only navigation and a
 * few local form fields. Effects keyed on the import state and on the signed-in user's uid reset
 * the stack, and the update dialogs and toasts are drawn after the page, on top of whatever is
 * showing.
 */
package com.bravovo.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** One place the user can be in, over the three tabs. */
internal sealed interface Route {
    /**
     * Carries only the uid; DetailPage loads the preset itself whenever this route is shown.
     */
    data class Detail(val presetUid: String) : Route
    /**
     * Carries the whole list item because the report screen shows it and submits its presetUid.
     */
    data class Report(val preset: PresetListItem) : Route
    /**
     * Carries no data; the Use page works on the shared selection flow.
     */
    data object Use : Route
    /**
     * authorUid is passed through to loadCommunityPage. Only the author link fills it in, and the
     * "me" tab's entries leave it null.
     */
    data class Community(val destination: CommunityDestination, val authorUid: String? = null) : Route
    data class Profile(val destination: ProfileDestination) : Route
    data object Settings : Route
    data object Device : Route
    /**
     * Pushed both from the account screen and from settings, so a legal page can sit over a
     * signed-out or a signed-in stack.
     */
    data class Legal(val type: LegalDocumentType) : Route
}

/**
 * Declaration order sets the order of the navigation bar items, and label is their visible text.
 */
internal enum class Tab(val label: String) { DISCOVER("发现"), PUBLISH("发布"), ME("我的") }

/**
 * The app's root: the three tabs (discover, publish, me) with the pages opened over them, the update
 * offer, and the view model's messages.
 */
@Composable
internal fun BravovoApp(viewModel: MainViewModel, onRequestDirectory: () -> Unit, onInstall: (File) -> Unit) {
    // identity, selected and importState are collected here because several routes and the effects
    // below need them.
    val identity by viewModel.identityState.collectAsState()
    val selected by viewModel.selectedPresets.collectAsState()
    val importState by viewModel.importState.collectAsState()
    val user = identity.user
    // tab and stack use plain remember, so after the activity is recreated the app starts again on
    // discover with no pages open.
    var tab by remember { mutableStateOf(Tab.DISCOVER) }
    // A snapshot state list, so pushing or popping recomposes the root. Its last element is the
    // page on screen.
    val stack = remember { mutableStateListOf<Route>() }
    val open: (Route) -> Unit = { stack.add(it) }
    // removeLastOrNull makes back a no-op when the stack is already empty.
    val back: () -> Unit = { stack.removeLastOrNull() }
    // Enabled only while a page is open. With only a tab showing, system back goes to the default
    // handling.
    BackHandler(enabled = stack.isNotEmpty(), onBack = back)

    // A ZIP shared to the app opens in the publish tab.
    LaunchedEffect(importState) { if (importState !is ImportState.Idle) { stack.clear(); tab = Tab.PUBLISH } }
    // Keyed on the uid, so this runs on first composition and again on every sign-in or sign-out,
    // but not on other changes to the user object.
    LaunchedEffect(user?.userUid) {
        if (user != null) viewModel.loadProfile()
        // Signed out (or the session expired): the pages of the account close, and "me" shows why.
        else if (stack.removeAll { it is Route.Profile || it is Route.Community || it is Route.Settings }) tab = Tab.ME
    }

    AmbientBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.weight(1f)) {
                // The top of the stack decides what shows; null means the stack is empty and the
                // selected tab is drawn.
                when (val route = stack.lastOrNull()) {
                    null -> when (tab) {
                        Tab.DISCOVER -> DiscoverTab(viewModel, open)
                        Tab.PUBLISH -> PublishTab(viewModel)
                        Tab.ME -> if (user == null) {
                            // Signed out, the "me" tab becomes the login form, and its legal links
                            // push a Legal route over it.
                            AccountScreen(identity, LoginRef(viewModel)::invoke, RegisterRef(viewModel)::invoke, { open(Route.Legal(it)) })
                        } else {
                            MeTab(viewModel, user, open)
                        }
                    }
                    else -> RoutePage(viewModel, route, user, selected, open, back, onRequestDirectory)
                }
            }
            // The navigation bar is hidden whenever any page is open, so leaving a page goes only
            // through back.
            if (stack.isEmpty()) NavigationBar(containerColor = glassSheetBg) {
                val colors = NavigationBarItemDefaults.colors(selectedTextColor = brand, unselectedTextColor = textSecondary, indicatorColor = glassBg)
                Tab.entries.forEach {
                    NavigationBarItem(selected = tab == it, onClick = { tab = it }, icon = {}, label = { Text(it.label) }, colors = colors)
                }
            }
        }
    }
    // Both are outside AmbientBackground's content, so the update dialog and the toasts appear
    // over any tab or page.
    AppUpdate(viewModel, onInstall)
    Messages(viewModel)
}

/**
 * Maps each route to its screen. Each branch collects only the flows its screen needs and starts
 * its own loads in LaunchedEffect blocks keyed on the route.
 */
@Composable
private fun RoutePage(
    viewModel: MainViewModel,
    route: Route,
    user: AppUser?,
    selected: List<PresetListItem>,
    open: (Route) -> Unit,
    back: () -> Unit,
    onRequestDirectory: () -> Unit,
) {
    when (route) {
        is Route.Detail -> DetailPage(viewModel, route.presetUid, user, open, back)
        is Route.Report -> {
            // Clears any earlier report result when the route is first shown. Route.Report is a
            // data class, so an equal route for the same preset does not run this again.
            LaunchedEffect(route) { viewModel.resetReport() }
            val state by viewModel.reportState.collectAsState()
            ReportScreen(route.preset, state, { reason, text -> viewModel.submitReport(route.preset.presetUid, reason, text) }, back)
        }
        Route.Use -> {
            val state by viewModel.fileDeliveryState.collectAsState()
            // The list is built again whenever the selection changes, since that resets delivery.
            LaunchedEffect(selected) { LoadUseListRef(viewModel)() }
            // Keyed on the boolean, not on the state itself, so the directory request fires once
            // each time the state becomes PermissionRequired, not on every emission while it stays
            // so.
            LaunchedEffect(state is FileDeliveryState.PermissionRequired) {
                if (state is FileDeliveryState.PermissionRequired) onRequestDirectory()
            }
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    // Sits in a weighted box, so the import feedback form below keeps its own
                    // height when delivery succeeds.
                    UseScreen(selected, state, TogglePresetSelectionRef(viewModel)::invoke, PrepareSelectedPresetsRef(viewModel)::invoke, LoadUseListRef(viewModel)::invoke, back)
                }
                (state as? FileDeliveryState.Success)?.let { ImportFeedback(it, viewModel::submitImportFeedback) }
            }
        }
        is Route.Community -> {
            // Reloads for each distinct destination and author pair. The same pair, equal as a
            // data class, keeps the loaded page.
            LaunchedEffect(route) { viewModel.loadCommunityPage(route.destination, route.authorUid) }
            val state by viewModel.communityPageState.collectAsState()
            // The follow and retry callbacks repeat route.destination and route.authorUid, so they
            // act on the same list that was loaded.
            CommunityScreen(
                state = state,
                currentUserUid = user?.userUid.orEmpty(),
                selected = selected,
                onToggleSelection = TogglePresetSelectionRef(viewModel)::invoke,
                onUseSelected = { open(Route.Use) },
                onOpenPreset = { open(Route.Detail(it)) },
                onOpenAuthor = { open(Route.Community(CommunityDestination.AUTHOR, it)) },
                onToggleFollow = { viewModel.toggleCommunityUserFollow(it, route.destination, route.authorUid) },
                onRetry = { viewModel.loadCommunityPage(route.destination, route.authorUid) },
            )
        }
        is Route.Profile -> {
            // EDIT skips the page load; the edit form works from profileState, which is collected
            // just below.
            LaunchedEffect(route) { if (route.destination != ProfileDestination.EDIT) LoadProfilePageFunction(viewModel)(route.destination) }
            val profile by viewModel.profileState.collectAsState()
            val state by viewModel.profilePageState.collectAsState()
            val drafts by viewModel.localDrafts.collectAsState()
            // "user ?: return" leaves this composable without drawing anything if no one is signed
            // in. The sign-out effect in BravovoApp also removes Profile routes.
            ProfilePageScreen(
                destination = route.destination,
                user = user ?: return,
                profile = profile,
                state = state,
                onSave = SaveProfileRef(viewModel)::invoke,
                onUseHistory = { viewModel.selectHistory(it); open(Route.Use) },
                onRetry = { LoadProfilePageFunction(viewModel)(route.destination) },
                onBack = back,
                drafts = drafts,
                onOpenDraft = { viewModel.openDraft(it); back() },
                onDeleteDraft = DeleteDraftRef(viewModel)::invoke,
            )
        }
        Route.Settings -> {
            val device by viewModel.deviceCompatibilityState.collectAsState()
            val checking by viewModel.checkingAppUpdate.collectAsState()
            val feedback by viewModel.feedbackState.collectAsState()
            // Every callback here either pushes a route or forwards to the view model, so settings
            // keeps no state of its own.
            SettingsScreen(
                deviceName = deviceName(device),
                onEdit = { open(Route.Profile(ProfileDestination.EDIT)) },
                onOpenDevice = { open(Route.Device) },
                onLogout = LogoutRef(viewModel)::invoke,
                isChecking = checking,
                onCheckUpdate = CheckAppUpdateManuallyRef(viewModel)::invoke,
                onOpenLegal = { open(Route.Legal(it)) },
                feedbackState = feedback,
                onSubmitFeedback = SubmitFeedbackRef(viewModel)::invoke,
                onFeedback = ClearFeedbackStateRef(viewModel)::invoke,
            )
        }
        // The device page is drawn by DevicePage, and legal pages need only their type.
        Route.Device -> DevicePage(viewModel, back)
        is Route.Legal -> LegalDocumentScreen(route.type, back)
    }
}

/**
 * Wires the discovery flows into DiscoveryScreen. onFilterChange only stores the filter, while
 * onApplyFilter, refresh and load-more fetch presets.
 */
@Composable
private fun DiscoverTab(viewModel: MainViewModel, open: (Route) -> Unit) {
    val feed by viewModel.presetFeedState.collectAsState()
    val filter by viewModel.discoveryFilter.collectAsState()
    val scenes by viewModel.sceneCatalogState.collectAsState()
    val selected by viewModel.selectedPresets.collectAsState()
    DiscoveryScreen(
        feedState = feed,
        filter = filter,
        sceneState = scenes,
        selected = selected,
        onFilterChange = UpdateDiscoveryFilterRef(viewModel)::invoke,
        onApplyFilter = LoadPresetsRef(viewModel)::invoke,
        onRefresh = RefreshPresetsRef(viewModel)::invoke,
        onLoadMore = LoadMorePresetsRef(viewModel)::invoke,
        onReloadScenes = LoadScenesRef(viewModel)::invoke,
        onToggleSelection = TogglePresetSelectionRef(viewModel)::invoke,
        onOpenPreset = { open(Route.Detail(it)) },
        onUseSelected = { open(Route.Use) },
    )
}

/**
 * PublishScreen is fully driven by view model state. Every action goes back to the view model,
 * either through a Ref wrapper or a method reference.
 */
@Composable
private fun PublishTab(viewModel: MainViewModel) {
    val importState by viewModel.importState.collectAsState()
    val submission by viewModel.presetSubmissionState.collectAsState()
    val unsaved by viewModel.hasUnsavedDraft.collectAsState()
    val scenes by viewModel.sceneCatalogState.collectAsState()
    val devices by viewModel.deviceCatalogState.collectAsState()
    val device by viewModel.deviceCompatibilityState.collectAsState()
    PublishScreen(
        importState = importState,
        submissionState = submission,
        hasUnsavedDraft = unsaved,
        sceneCatalogState = scenes,
        deviceCatalogState = devices,
        deviceCompatibilityState = device,
        onStartOnlineCreate = StartOnlineCreateRef(viewModel)::invoke,
        onStartPublishing = viewModel::startPublishing,
        onImportPreset = viewModel::importPreset,
        onUpdateDraft = UpdatePresetDraftRef(viewModel)::invoke,
        onSelectCover = viewModel::selectCover,
        onSelectReferences = viewModel::selectReferences,
        onApplyRenderedReferences = ApplyRenderedReferencesRef(viewModel)::invoke,
        onSaveDraft = SaveDraftRef(viewModel)::invoke,
        onDiscardDraft = viewModel::discardDraft,
        onSubmit = SubmitPresetDraftRef(viewModel)::invoke,
        onClearSubmissionMessage = ClearSubmissionMessageRef(viewModel)::invoke,
        onRetryScenes = LoadScenesRef(viewModel)::invoke,
        onRetryDevices = LoadPublishingDevicesRef(viewModel)::invoke,
    )
}

/**
 * The preset loads again whenever the uid changes. delete hands back to deletePreset, which
 * decides when to call it.
 */
@Composable
private fun DetailPage(viewModel: MainViewModel, presetUid: String, user: AppUser?, open: (Route) -> Unit, back: () -> Unit) {
    LaunchedEffect(presetUid) { viewModel.loadPresetDetail(presetUid) }
    val state by viewModel.presetDetailState.collectAsState()
    val community by viewModel.communityState.collectAsState()
    val selected by viewModel.selectedPresets.collectAsState()
    PresetDetailScreen(
        state = state,
        community = community,
        currentUserUid = user?.userUid,
        selected = selected,
        onRetry = { viewModel.loadPresetDetail(presetUid) },
        onToggleLike = viewModel::toggleLike,
        onToggleFavorite = viewModel::toggleFavorite,
        onToggleFollow = viewModel::toggleAuthorFollow,
        onToggleSelection = viewModel::togglePresetSelection,
        onReport = { open(Route.Report(it)) },
        onDelete = { viewModel.deletePreset(it, back) },
        onBack = back,
    )
}

/**
 * The when has no else branch, so these four cases must cover every DeviceCompatibilityState.
 * Detected shows the raw model because there is no matched device name yet.
 */
private fun deviceName(state: DeviceCompatibilityState): String = when (state) {
    DeviceCompatibilityState.Loading -> "识别中"
    is DeviceCompatibilityState.Ready -> state.result.device.displayName
    is DeviceCompatibilityState.Detected -> state.facts.model
    is DeviceCompatibilityState.Failed -> "识别失败"
}

/** Settings' "我的设备": what was recognised, with detect again. */
@Composable
private fun DevicePage(viewModel: MainViewModel, back: () -> Unit) {
    val state by viewModel.deviceCompatibilityState.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = back) { Text("返回", color = brand) }
        Text("我的设备", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        GroupedList {
            when (val s = state) {
                // Each case turns off the divider on its last row, so the group ends cleanly.
                DeviceCompatibilityState.Loading -> GroupedRow("状态", "识别中")
                is DeviceCompatibilityState.Ready -> {
                    GroupedRow("设备", s.result.device.displayName)
                    GroupedRow("相机", s.result.camera.displayName)
                    GroupedRow("型号", s.facts.model, showDivider = false)
                }
                is DeviceCompatibilityState.Detected -> {
                    GroupedRow("型号", s.facts.model)
                    // A detected but unmatched device shows the platform's message, or "未识别" when
                    // there is none.
                    GroupedRow("状态", s.platformMessage ?: "未识别", showDivider = false)
                }
                is DeviceCompatibilityState.Failed -> GroupedRow("状态", s.message, showDivider = false)
            }
        }
        // Disabled while Loading, so a new detection cannot start over one that is still running.
        PrimaryButton("重新识别", DetectDeviceRef(viewModel)::invoke, enabled = state !is DeviceCompatibilityState.Loading)
    }
}

/** The "me" tab when signed in: totals and the ways into the profile and community pages. */
@Composable
private fun MeTab(viewModel: MainViewModel, user: AppUser, open: (Route) -> Unit) {
    val profile by viewModel.profileState.collectAsState()
    // summary is null until the profile loads, so every count shows 0 in the meantime.
    val summary = profile.summary
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(user.nickname, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (user.bio.isNotBlank()) Text(user.bio, color = textSecondary, fontSize = 13.sp)
        GroupedList {
            GroupedRow("我的创作", "${summary?.creationCount ?: 0}", onClick = { open(Route.Profile(ProfileDestination.CREATIONS)) })
            GroupedRow("我的下载", "${summary?.downloadCount ?: 0}", onClick = { open(Route.Profile(ProfileDestination.DOWNLOADS)) })
            // Drafts and the edit entry show an empty value, not a count.
            GroupedRow("草稿", "", onClick = { open(Route.Profile(ProfileDestination.DRAFTS)) })
            GroupedRow("编辑资料", "", onClick = { open(Route.Profile(ProfileDestination.EDIT)) }, showDivider = false)
        }
        GroupedList {
            GroupedRow("我的收藏", "${summary?.favoriteCount ?: 0}", onClick = { open(Route.Community(CommunityDestination.FAVORITES)) })
            GroupedRow("我的点赞", "${summary?.likeCount ?: 0}", onClick = { open(Route.Community(CommunityDestination.LIKES)) })
            GroupedRow("关注", "${summary?.followingCount ?: 0}", onClick = { open(Route.Community(CommunityDestination.FOLLOWING)) })
            GroupedRow("粉丝", "${summary?.followerCount ?: 0}", onClick = { open(Route.Community(CommunityDestination.FOLLOWERS)) }, showDivider = false)
        }
        GroupedList { GroupedRow("设置", "", onClick = { open(Route.Settings) }, showDivider = false) }
    }
}

/** After presets are prepared: did the import into the camera work, sent once. */
@Composable
private fun ImportFeedback(success: FileDeliveryState.Success, onSubmit: (ImportResult, String) -> Unit) {
    // Plain remember: the chosen result and the typed text are lost once this form leaves
    // composition.
    var result by remember { mutableStateOf<ImportResult?>(null) }
    var experience by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("导入结果反馈", color = textPrimary, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(result == ImportResult.IMPORTED, { result = ImportResult.IMPORTED }, { Text("导入成功") })
            FilterChip(result == ImportResult.PROBLEM, { result = ImportResult.PROBLEM }, { Text("遇到问题") })
        }
        OutlinedTextField(experience, { experience = it }, Modifier.fillMaxWidth(), label = { Text("使用体验") })
        // Tapping with no result chosen does nothing. Whether the button is enabled at all is
        // decided by feedbackEnabled from the batch uid, the choice and the submit flags.
        PrimaryButton(
            text = if (success.feedbackSubmitted) "已提交" else "提交反馈",
            onClick = { result?.let { onSubmit(it, experience) } },
            enabled = feedbackEnabled(success.historyBatchUid, result, success.feedbackSubmitting, success.feedbackSubmitted),
        )
        // Whatever message the submission produced shows under the button.
        success.feedbackMessage?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
    }
}

/** The update offer ("稍后" dismisses), the download progress, and the install hand-off. */
@Composable
private fun AppUpdate(viewModel: MainViewModel, onInstall: (File) -> Unit) {
    val state by viewModel.appUpdateState.collectAsState()
    // Available and Failed share one dialog. The casts take the release from whichever one is
    // present, and Failed shows its error message in place of the release notes. onDismissRequest
    // is empty, so the dialog closes only through its buttons.
    when (val s = state) {
        // Idle draws nothing. The download dialog has no confirm action, so it stays open until
        // the state moves on.
        AppUpdateState.Idle -> Unit
        is AppUpdateState.Available, is AppUpdateState.Failed -> AlertDialog(
            onDismissRequest = {},
            title = { Text("发现新版本 ${(s as? AppUpdateState.Available)?.release?.versionName ?: (s as AppUpdateState.Failed).release.versionName}") },
            text = { Text((s as? AppUpdateState.Failed)?.message ?: (s as AppUpdateState.Available).release.notes) },
            confirmButton = { TextButton(onClick = StartAppUpdateFunction(viewModel)::invoke) { Text("立即更新") } },
            dismissButton = { TextButton(onClick = DismissAppUpdateFunction(viewModel)::invoke, content = ComposableSingletonsBravovoAppKt.laterLabel) },
        )
        is AppUpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            title = { Text("正在下载 ${s.progress}%") },
            text = { LinearProgressIndicator(progress = { s.progress / 100f }, Modifier.fillMaxWidth()) },
            confirmButton = {},
        )
        is AppUpdateState.Ready -> LaunchedEffect(s) { viewModel.consumeInstallFile()?.let(onInstall) }
    }
}

/** The view model's one-off messages, shown as toasts and cleared. */
@Composable
private fun Messages(viewModel: MainViewModel) {
    // Each message clears right after it is toasted, so it shows once.
    val draftMessage by viewModel.draftMessage.collectAsState()
    val updateMessage by viewModel.appUpdateMessage.collectAsState()
    val profile by viewModel.profileState.collectAsState()
    ToastEffect(draftMessage, viewModel::clearDraftMessage)
    ToastEffect(updateMessage, viewModel::clearAppUpdateMessage)
    ToastEffect(profile.message, viewModel::clearProfileMessage)
}
