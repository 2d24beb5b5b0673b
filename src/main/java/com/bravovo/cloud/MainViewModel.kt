/*
 * Holds the app's screen state as pairs of a mutable flow and a public read-only StateFlow, and
 * offers entry points the UI calls. Most entry points set an immediate state, then launch work in
 * viewModelScope, either inline or through extension task functions, and those write results back
 * into the internal flows. Construction starts the update check, session restore, device
 * detection, the device and scene catalogs and the preset feed. Network actions read the token
 * from sessionStore, and most return silently when none is stored. The import state holds the
 * draft open in the editor and draftStore persists it, while device detection sets the feed
 * filter's deviceUid and supplies the facts that the use list and preparation need.
 */
package com.bravovo.cloud

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Copies a cached page's items, total, page and pageSize into a Ready feed state, so stored
 * content can be shown before the network answers.
 */
fun PresetPage.toFeedState(): PresetFeedState.Ready =
    PresetFeedState.Ready(items, total, page, pageSize)

/**
 * A cached page wins over the error: with a cache the user keeps the Ready list, and only without
 * one does the feed turn to Failed with presetFailureMessage's text.
 */
fun feedStateAfterFailure(cached: PresetPage?, error: Throwable): PresetFeedState =
    cached?.toFeedState() ?: PresetFeedState.Failed(presetFailureMessage(error))

/**
 * Maps the server's flags and counters onto a fresh CommunityUiState; isLoading, isSaving and
 * message are not passed, so they take their defaults and a successful reply also ends a saving
 * state.
 */
fun CommunityPresetState.toUiState(): CommunityUiState =
    CommunityUiState(
        isLiked = isLiked,
        isFavorited = isFavorited,
        isFollowingAuthor = isFollowingAuthor,
        isOwnPreset = isOwnPreset,
        likeCount = likeCount,
        favoriteCount = favoriteCount,
    )

/**
 * Each public StateFlow below is a read-only view of the flow declared just above it; the flows
 * marked internal are also written by extension functions such as updatePresetCommunityTask.
 */
internal class MainViewModel(application: Application) : AndroidViewModel(application) {
    // mutableLocalDrafts is read again from drafts() after the saves and deletes made in
    // importPreset, saveDraft and deleteDraft, so the list follows the store.
    private val draftStore = PresetDraftStore(application)
    // Kept so startOnlineCreate and startPublishing can cancel a running import before they set
    // the import state themselves.
    private var importJob: Job? = null
    internal val mutableImportState = MutableStateFlow<ImportState>(ImportState.Idle)
    val importState: StateFlow<ImportState> = mutableImportState.asStateFlow()
    private val mutablePresetSubmissionState =
        MutableStateFlow<PresetSubmissionState>(PresetSubmissionState.Idle)
    val presetSubmissionState: StateFlow<PresetSubmissionState> =
        mutablePresetSubmissionState.asStateFlow()
    // Read synchronously at construction, so the drafts list is filled before any coroutine runs.
    private val mutableLocalDrafts = MutableStateFlow(draftStore.drafts())
    val localDrafts: StateFlow<List<PresetAuthoringDraft>> = mutableLocalDrafts.asStateFlow()
    internal val sessionStore: SessionStore = SessionStore(application)
    // Starts as restoring; restoreSession replaces it at once when no token is stored, otherwise
    // restoreSessionTask does so later.
    internal val mutableIdentityState = MutableStateFlow(
        IdentityState(isRestoring = true)
    )
    val identityState: StateFlow<IdentityState> = mutableIdentityState.asStateFlow()
    private val mutableDeviceCompatibilityState =
        MutableStateFlow<DeviceCompatibilityState>(DeviceCompatibilityState.Loading)
    val deviceCompatibilityState: StateFlow<DeviceCompatibilityState> =
        mutableDeviceCompatibilityState.asStateFlow()
    private val mutableDeviceCatalogState =
        MutableStateFlow<DeviceCatalogState>(DeviceCatalogState.Loading)
    val deviceCatalogState: StateFlow<DeviceCatalogState> = mutableDeviceCatalogState.asStateFlow()
    private val sceneCatalogCache = SceneCatalogCache(application)
    // Seeded from the on-disk scene cache, so a catalog fetched earlier shows as Ready at once;
    // only with no cache does it start as Loading.
    private val mutableSceneCatalogState = MutableStateFlow<SceneCatalogState>(
        sceneCatalogCache.load()?.let { SceneCatalogState.Ready(it) } ?: SceneCatalogState.Loading
    )
    val sceneCatalogState: StateFlow<SceneCatalogState> = mutableSceneCatalogState.asStateFlow()
    internal val presetContentCache = PresetContentCache(application)
    // Seeded from the cached page for the default DiscoveryFilter, before detectDevice may switch
    // the filter to another deviceUid.
    internal val mutablePresetFeedState = MutableStateFlow<PresetFeedState>(
        presetContentCache.page(DiscoveryFilter())?.toFeedState() ?: PresetFeedState.Loading
    )
    val presetFeedState: StateFlow<PresetFeedState> = mutablePresetFeedState.asStateFlow()
    // The query that loadPresets, refreshPresets and loadMorePresets read; loadPresets writes it
    // before loading, so the filter and the feed state describe the same query.
    internal val mutableDiscoveryFilter = MutableStateFlow(DiscoveryFilter())
    val discoveryFilter: StateFlow<DiscoveryFilter> = mutableDiscoveryFilter.asStateFlow()
    internal val mutablePresetDetailState =
        MutableStateFlow<PresetDetailState>(PresetDetailState.Loading)
    val presetDetailState: StateFlow<PresetDetailState> = mutablePresetDetailState.asStateFlow()
    internal val mutableCommunityState = MutableStateFlow(CommunityUiState())
    val communityState: StateFlow<CommunityUiState> = mutableCommunityState.asStateFlow()
    internal val mutableCommunityPageState =
        MutableStateFlow<CommunityPageState>(CommunityPageState.Loading)
    val communityPageState: StateFlow<CommunityPageState> = mutableCommunityPageState.asStateFlow()
    // Presets picked for use; every change through togglePresetSelection or selectHistory resets
    // fileDeliveryState to Idle, so a delivery result never belongs to an older selection.
    internal val mutableSelectedPresets =
        MutableStateFlow<List<PresetListItem>>(emptyList())
    val selectedPresets: StateFlow<List<PresetListItem>> = mutableSelectedPresets.asStateFlow()
    internal val mutableFileDeliveryState =
        MutableStateFlow<FileDeliveryState>(FileDeliveryState.Idle)
    val fileDeliveryState: StateFlow<FileDeliveryState> = mutableFileDeliveryState.asStateFlow()
    internal val mutableProfileState = MutableStateFlow(ProfileUiState())
    val profileState: StateFlow<ProfileUiState> = mutableProfileState.asStateFlow()
    internal val mutableProfilePageState = MutableStateFlow<ProfilePageState>(ProfilePageState.Loading)
    val profilePageState: StateFlow<ProfilePageState> = mutableProfilePageState.asStateFlow()
    internal val mutableFeedbackState = MutableStateFlow(FeedbackUiState())
    val feedbackState: StateFlow<FeedbackUiState> = mutableFeedbackState.asStateFlow()
    internal val mutableReportState = MutableStateFlow(ReportUiState())
    val reportState: StateFlow<ReportUiState> = mutableReportState.asStateFlow()
    internal val managedPresetStore = ManagedPresetStore(application)
    private val mutableAppUpdateState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val appUpdateState: StateFlow<AppUpdateState> = mutableAppUpdateState.asStateFlow()
    // One-shot text for the UI about update checks, downloads and installs; clearAppUpdateMessage
    // sets it back to null.
    private val mutableAppUpdateMessage = MutableStateFlow<String?>(null)
    val appUpdateMessage: StateFlow<String?> = mutableAppUpdateMessage.asStateFlow()
    private val mutableCheckingAppUpdate = MutableStateFlow(false)
    val checkingAppUpdate: StateFlow<Boolean> = mutableCheckingAppUpdate.asStateFlow()
    // The running check, used to avoid starting a second one.
    private var appUpdateCheckJob: Job? = null
    // Set by a manual request, even one that arrives while a check is already running; the job
    // shows its outcome text only when this is true, and finally resets it.
    private var manualUpdateCheckRequested = false

    // Runs before the properties declared further down, mutableHasUnsavedDraft and
    // mutableDraftMessage, are initialised, so none of these startup calls may touch them.
    // loadPresets uses the default filter here, and detectDevice reloads later if the detected
    // device uid differs.
    init {
        checkAppUpdate(manual = false)
        restoreSession()
        detectDevice()
        loadPublishingDevices()
        loadScenes()
        loadPresets()
    }

    fun checkAppUpdateManually() = checkAppUpdate(manual = true)

    // A download in progress blocks any check. A manual request during a running check starts no
    // second job; it only raises the flag, so the running job reports its result, while the
    // automatic check at startup stays silent.
    private fun checkAppUpdate(manual: Boolean) {
        if (mutableAppUpdateState.value is AppUpdateState.Downloading) return
        if (manual) {
            manualUpdateCheckRequested = true
            mutableCheckingAppUpdate.value = true
        }
        if (appUpdateCheckJob?.isActive == true) return
        appUpdateCheckJob = viewModelScope.launch {
            try {
                val release = AppUpdateApi.check(getApplication())
                if (release != null) mutableAppUpdateState.value = AppUpdateState.Available(release)
                else if (manualUpdateCheckRequested) mutableAppUpdateMessage.value = "已是最新版本"
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // reported as a failed check.
                if (error is CancellationException) throw error
                ClientErrorReporter.report("app:update-check", "UPDATE_CHECK_FAILED", error.javaClass.simpleName)
                if (manualUpdateCheckRequested) mutableAppUpdateMessage.value = "检查更新失败，请重试"
            } finally {
                // Runs on success, failure and cancellation alike, so the checking indicator
                // cannot stay on.
                manualUpdateCheckRequested = false
                mutableCheckingAppUpdate.value = false
            }
        }
    }

    // Only the Available and Failed prompts can be dismissed; Downloading and Ready stay, so an
    // active download or a file waiting to be installed is not lost.
    fun dismissAppUpdate() {
        if (mutableAppUpdateState.value is AppUpdateState.Available || mutableAppUpdateState.value is AppUpdateState.Failed)
            mutableAppUpdateState.value = AppUpdateState.Idle
    }

    // Works from Available, or from Failed as a retry of the same release; in any other state it
    // returns without doing anything. Each progress callback replaces the whole state, for example
    // Downloading(release, 0), then Downloading(release, 42).
    fun startAppUpdate() {
        val release = when (val state = mutableAppUpdateState.value) {
            is AppUpdateState.Available -> state.release
            is AppUpdateState.Failed -> state.release
            else -> return
        }
        // Set before the launch so a check started meanwhile sees Downloading and returns.
        mutableAppUpdateState.value = AppUpdateState.Downloading(release, 0)
        viewModelScope.launch {
            runCatching {
                AppUpdateApi.download(getApplication(), release) { progress ->
                    mutableAppUpdateState.value = AppUpdateState.Downloading(release, progress)
                }
            }.onSuccess { file ->
                mutableAppUpdateState.value = AppUpdateState.Ready(release, file)
            }.onFailure { error ->
                ClientErrorReporter.report("app:update-download", "UPDATE_DOWNLOAD_FAILED", error.javaClass.simpleName)
                // Failed keeps the release, so startAppUpdate can retry it without a new check.
                mutableAppUpdateState.value = AppUpdateState.Failed(release, "下载或校验失败，请重试")
                mutableAppUpdateMessage.value = "下载或校验失败，请重试"
            }
        }
    }

    // Hands the downloaded file over once: the state returns to Idle, so a second call yields
    // null.
    fun consumeInstallFile(): File? {
        val ready = mutableAppUpdateState.value as? AppUpdateState.Ready ?: return null
        mutableAppUpdateState.value = AppUpdateState.Idle
        return ready.file
    }

    fun appUpdateInstallFailed(reason: String) {
        ClientErrorReporter.report("app:update-install", "UPDATE_INSTALL_FAILED", reason)
        mutableAppUpdateMessage.value = "无法打开系统安装界面，请重试"
    }
    fun clearAppUpdateMessage() { mutableAppUpdateMessage.value = null }

    // A second import while one is loading is ignored. If a draft was already open and the new
    // file fails, that draft stays and only gets the reason as fileIssue, instead of being
    // replaced by Failed.
    fun importPreset(uri: Uri) {
        if (mutableImportState.value is ImportState.Loading) return
        val previous = mutableImportState.value as? ImportState.Ready
        mutableImportState.value = ImportState.Loading
        importJob = viewModelScope.launch {
            val result = PresetImporter.import(getApplication(), uri)
            if (result is ImportState.Failed) {
                ClientErrorReporter.report("preset:import", "IMPORT_FAILED", result.reason)
            }
            // The Failed-with-previous case keeps the earlier Ready draft; every other result,
            // including Ready, is shown as returned.
            mutableImportState.value = if (result is ImportState.Failed && previous != null) {
                previous.copy(fileIssue = result.reason)
            } else {
                result
            }
            if (result is ImportState.Ready) {
                draftStore.save(result)
                mutableLocalDrafts.value = draftStore.drafts()
                // A successful import is saved at once and then reopened from the store by its
                // submissionUid, so the editor works on the stored copy; if the store returns
                // null, the import result is kept.
                mutableImportState.value =
                    draftStore.open(result.draft.submissionUid) ?: result
            }
            if (result is ImportState.Ready) {
                mutablePresetSubmissionState.value = PresetSubmissionState.Idle
            }
        }
    }

    fun startOnlineCreate() {
        importJob?.cancel()
        mutableImportState.value = PresetImporter.createOnlineDraft()
        mutablePresetSubmissionState.value = PresetSubmissionState.Idle
        // A new online draft starts with no unsaved edits; its first change through
        // updatePresetDraft sets the flag.
        mutableHasUnsavedDraft.value = false
    }

    // Ignored while a submission is in flight; otherwise any running import is cancelled and the
    // editor emptied before a new publishing flow begins.
    fun startPublishing() {
        if (mutablePresetSubmissionState.value is PresetSubmissionState.Submitting) return
        importJob?.cancel()
        mutableImportState.value = ImportState.Idle
        clearSubmissionMessage()
    }

    // A Submitting state is never cleared here, so the result of the request in flight still
    // reaches the UI.
    fun clearSubmissionMessage() {
        if (mutablePresetSubmissionState.value !is PresetSubmissionState.Submitting) {
            mutablePresetSubmissionState.value = PresetSubmissionState.Idle
        }
    }

    // Declared after the init block, so it only exists once the startup calls have run. It becomes
    // true when updatePresetDraft changes the open draft and false after save, discard, opening,
    // or deleting the open draft.
    private val mutableHasUnsavedDraft = MutableStateFlow(false)
    val hasUnsavedDraft: StateFlow<Boolean> = mutableHasUnsavedDraft.asStateFlow()
    internal val mutableDraftMessage = MutableStateFlow<String?>(null)
    val draftMessage: StateFlow<String?> = mutableDraftMessage.asStateFlow()

    // Returns false when no draft is open, so the caller can tell whether anything was saved.
    fun saveDraft(): Boolean {
        val ready = mutableImportState.value as? ImportState.Ready ?: return false
        draftStore.save(ready)
        mutableLocalDrafts.value = draftStore.drafts()
        mutableHasUnsavedDraft.value = false
        mutableDraftMessage.value = "已保存到草稿"
        return true
    }

    fun clearDraftMessage() { mutableDraftMessage.value = null }

    fun discardDraft() {
        mutableHasUnsavedDraft.value = false
        mutableImportState.value = ImportState.Idle
    }

    // The editor is reset only when the deleted uid belongs to the draft that is open.
    fun deleteDraft(uid: String) {
        draftStore.delete(uid)
        mutableLocalDrafts.value = draftStore.drafts()
        if ((mutableImportState.value as? ImportState.Ready)?.draft?.submissionUid == uid) {
            mutableImportState.value = ImportState.Idle
            mutableHasUnsavedDraft.value = false
        }
    }

    // An unknown uid leaves the editor Idle.
    fun openDraft(uid: String) {
        clearSubmissionMessage()
        mutableImportState.value = draftStore.open(uid) ?: ImportState.Idle
        mutableHasUnsavedDraft.value = false
    }

    // Treated like a failed import: an open draft keeps its content and gets the reason as
    // fileIssue, and with no draft open the state becomes Failed.
    fun reject(reason: String) {
        ClientErrorReporter.report("preset:share-intent", "INVALID_SHARE", reason)
        mutableImportState.value = (mutableImportState.value as? ImportState.Ready)
            ?.copy(fileIssue = reason) ?: ImportState.Failed(reason)
    }

    // Does nothing when no draft is open. Every edit normalises the raw parameters, clears
    // fileIssue, resets the submission state and marks the draft unsaved.
    fun updatePresetDraft(draft: PresetAuthoringDraft) {
        val ready = mutableImportState.value as? ImportState.Ready ?: return
        // Editing an already submitted version starts a new submission of the same preset
        val editedDraft = if (ready.draft.submittedVersionUid != null) {
            // For example, after an edit to a submitted draft the draft gets a fresh random
            // submissionUid and keeps the presetUid of the open draft, even if the edit changed
            // it. Its submitted version uid and number become null.
            draft.copy(
                submissionUid = UUID.randomUUID().toString(),
                presetUid = ready.draft.presetUid,
                submittedVersionUid = null,
                submittedVersionNumber = null
            )
        } else draft
        // The raw parameters pass through normalizeUniversalLensParameters on each edit, so drafts
        // built here hold the normalised form.
        val normalized = editedDraft.parsed.copy(
            rawParameters = XiaomiPresetCatalog.normalizeUniversalLensParameters(editedDraft.parsed.rawParameters)
        )
        mutableImportState.value = ready.copy(draft = editedDraft.copy(parsed = normalized), fileIssue = null)
        mutablePresetSubmissionState.value = PresetSubmissionState.Idle
        mutableHasUnsavedDraft.value = true
    }

    // With no open draft the previous source-to-rendered map comes back unchanged. Otherwise
    // mergeRenderedReferences computes the new cover and reference URIs, which go through
    // updatePresetDraft and so mark the draft unsaved, and the merged map is returned for the
    // caller's next call.
    fun applyRenderedReferences(entries: List<RenderedReferenceEntry>, previousRenderedBySource: Map<String, String>): Map<String, String> {
        val ready = mutableImportState.value as? ImportState.Ready ?: return previousRenderedBySource
        val result = mergeRenderedReferences(ready.draft.referenceUris, ready.draft.coverUri, entries, previousRenderedBySource)
        updatePresetDraft(ready.draft.copy(coverUri = result.coverUri, referenceUris = result.referenceUris))
        return result.renderedBySource
    }
    // Copies the picked image into app storage on the IO dispatcher. The open draft is read again
    // after the copy, so edits made meanwhile are kept, and if no draft is open by then the result
    // is dropped.
    fun selectCover(uri: Uri) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { copyCoverToAppStorage(uri) }
            }.onSuccess { coverUri ->
                (mutableImportState.value as? ImportState.Ready)?.let { ready ->
                    updatePresetDraft(ready.draft.copy(coverUri = coverUri.toString()))
                }
            }.onFailure { error ->
                ClientErrorReporter.report("preset:pick-cover", error)
                (mutableImportState.value as? ImportState.Ready)?.let { ready ->
                    mutableImportState.value = ready.copy(fileIssue = error.message ?: "读取封面图片失败")
                }
            }
        }
    }

    fun selectReferences(uris: List<Uri>) {
        // At most five distinct reference images are taken
        val selected = uris.distinct().take(5)
        // An empty selection launches nothing.
        if (selected.isEmpty()) return
        viewModelScope.launch { selectReferencesTask(selected) }
    }

    // Checks in order: an open draft, a stored token, a name and at least one scene given as text,
    // uid or object, and then a cover with at least one reference image. The first missing item
    // sets Failed with its own message and stops.
    fun submitPresetDraft() {
        val ready = mutableImportState.value as? ImportState.Ready ?: return
        val token = sessionStore.token()
        if (token == null) {
            ClientErrorReporter.report("preset:submit", "AUTH_REQUIRED", "请先登录再分享")
            mutablePresetSubmissionState.value =
                PresetSubmissionState.Failed("请先登录再分享")
            return
        }
        val hasScene = ready.draft.scene.isNotBlank() || ready.draft.sceneUids.isNotEmpty() || ready.draft.scenes.isNotEmpty()
        if (ready.draft.name.isBlank() || !hasScene) {
            ClientErrorReporter.report("preset:submit", "VALIDATION_ERROR", "名称或场景为空")
            mutablePresetSubmissionState.value =
                PresetSubmissionState.Failed("请填写名称和场景")
            return
        }
        if (ready.draft.coverUri == null || ready.draft.referenceUris.isEmpty()) {
            ClientErrorReporter.report("preset:submit", "REQUIRED_ASSETS", "未选择封面或参考图")
            mutablePresetSubmissionState.value =
                PresetSubmissionState.Failed("请选择封面和至少一张参考图")
            return
        }
        // A second submission while one is running is rejected before the state is set to
        // Submitting.
        if (mutablePresetSubmissionState.value is PresetSubmissionState.Submitting) return
        mutablePresetSubmissionState.value = PresetSubmissionState.Submitting
        viewModelScope.launch {
            runCatching {
                // ready is captured when the call starts, so edits made during the request are not
                // part of this submission.
                PresetAuthoringApi.submit(getApplication(), token, ready.draft)
            }.onSuccess { submitted ->
                (mutableImportState.value as? ImportState.Ready)?.let { current ->
                    if (current.draft.submissionUid == ready.draft.submissionUid) {
                        val synced = current.copy(
                            draft = current.draft.copy(
                                presetUid = submitted.presetUid,
                                submittedVersionUid = submitted.versionUid,
                                submittedVersionNumber = submitted.versionNumber
                            )
                        )
                        // The draft is saved with the returned preset uid, version uid and version
                        // number, and the editor then closes.
                        mutableImportState.value = synced
                        draftStore.save(synced)
                        mutableImportState.value = ImportState.Idle
                        mutableHasUnsavedDraft.value = false
                    }
                }
                mutablePresetSubmissionState.value = PresetSubmissionState.Submitted(submitted)
            }.onFailure { error ->
                expireSession(error, token)
                // expireSession runs first and may clear the login; the error's own message is
                // shown when it has one.
                mutablePresetSubmissionState.value =
                    PresetSubmissionState.Failed(error.message ?: "分享提交失败，请重试")
            }
        }
    }

    // Public so the UI can retry. resolveDeviceState gets a reader of local device facts and a
    // resolver that asks the compatibility API, and its outcome becomes deviceCompatibilityState.
    fun detectDevice() {
        mutableDeviceCompatibilityState.value = DeviceCompatibilityState.Loading
        viewModelScope.launch {
            val state = resolveDeviceState(
                { AndroidDeviceDetector.read(getApplication()) },
                { facts -> DeviceCompatibilityApi.resolve(facts) }
            )
            mutableDeviceCompatibilityState.value = state
            if (state is DeviceCompatibilityState.Failed) {
                ClientErrorReporter.report("device:detect", "DEVICE_DETECTION_FAILED", state.message)
            }
            // Without a recognised device the feed falls back to a fixed default device uid
            val deviceUid = (state as? DeviceCompatibilityState.Ready)
                ?.result
                ?.device
                ?.deviceUid
                ?: GENERAL_DEVICE_UID
            // A reload happens only when the uid changes, so a filter that already holds the
            // detected uid makes no second request; otherwise the rest of the filter is kept and
            // only deviceUid is swapped.
            val currentFilter = mutableDiscoveryFilter.value
            if (currentFilter.deviceUid != deviceUid) {
                loadPresets(currentFilter.copy(deviceUid = deviceUid))
            }
        }
    }

    fun loadPublishingDevices() {
        mutableDeviceCatalogState.value = DeviceCatalogState.Loading
        viewModelScope.launch {
            runCatching { DeviceCompatibilityApi.listPublishingDevices() }
                .onSuccess { devices ->
                    mutableDeviceCatalogState.value =
                        DeviceCatalogState.Ready(devices)
                }
                .onFailure {
                    mutableDeviceCatalogState.value =
                        DeviceCatalogState.Failed("暂时无法获取设备列表，请重试")
                }
        }
    }

    // The cache is shown first unless the state is already Ready, and with no cache the state
    // becomes Loading. Then the catalog is fetched: on success the raw payload is cached and the
    // parsed list shown, and on failure the cache is read again, with Failed only when there is
    // none.
    fun loadScenes() {
        sceneCatalogCache.load()?.let { cached ->
            if (mutableSceneCatalogState.value !is SceneCatalogState.Ready) {
                mutableSceneCatalogState.value = SceneCatalogState.Ready(cached)
            }
        } ?: run { mutableSceneCatalogState.value = SceneCatalogState.Loading }
        viewModelScope.launch {
            runCatching { SceneCatalogApi.fetchRawAndList() }
                .onSuccess { (raw, scenes) ->
                    sceneCatalogCache.save(raw)
                    mutableSceneCatalogState.value = SceneCatalogState.Ready(scenes)
                }
                .onFailure { error ->
                    ClientErrorReporter.report("scene:load", error, "SCENE_LOAD_FAILED")
                    val cached = sceneCatalogCache.load()
                    mutableSceneCatalogState.value = cached
                        ?.let { SceneCatalogState.Ready(it) }
                        ?: SceneCatalogState.Failed(error.message ?: "场景加载失败")
                }
        }
    }

    // Only records the filter; nothing is fetched until loadPresets is called.
    fun updateDiscoveryFilter(filter: DiscoveryFilter) {
        mutableDiscoveryFilter.value = filter
    }

    // Shows the cached page for this filter at once, or Loading without one, then launches
    // loadPresetsTask, which also receives that cached page.
    fun loadPresets(
        filter: DiscoveryFilter = mutableDiscoveryFilter.value
    ) {
        mutableDiscoveryFilter.value = filter
        val cached = presetContentCache.page(filter)
        mutablePresetFeedState.value = cached?.toFeedState() ?: PresetFeedState.Loading
        viewModelScope.launch { loadPresetsTask(filter, cached) }
    }

    // Skips when a refresh is already marked. With a Ready state it sets isRefreshing and keeps
    // the list visible; from Loading or Failed it launches with a null state and changes nothing
    // first.
    fun refreshPresets() {
        val filter = mutableDiscoveryFilter.value
        val state = mutablePresetFeedState.value as? PresetFeedState.Ready
        if (state?.isRefreshing == true) return
        state?.let { mutablePresetFeedState.value = it.copy(isRefreshing = true) }
        viewModelScope.launch { refreshPresetsTask(filter, state) }
    }

    // Needs a Ready state that can load more and is neither loading more nor refreshing, so paging
    // never overlaps a refresh or another page load.
    fun loadMorePresets() {
        val filter = mutableDiscoveryFilter.value
        val state = mutablePresetFeedState.value as? PresetFeedState.Ready ?: return
        if (!state.canLoadMore || state.isLoadingMore || state.isRefreshing) return
        mutablePresetFeedState.value = state.copy(isLoadingMore = true)
        viewModelScope.launch { loadMorePresetsTask(filter, state) }
    }

    // Detail and community states are both reset first, so no values from a previously opened
    // preset stay visible.
    fun loadPresetDetail(presetUid: String) {
        mutablePresetDetailState.value = PresetDetailState.Loading
        mutableCommunityState.value = CommunityUiState(isLoading = true)
        viewModelScope.launch { loadPresetDetailTask(presetUid) }
    }

    // Without a token nothing happens, and onSuccess is not called.
    fun deletePreset(presetUid: String, onSuccess: () -> Unit = {}) {
        val token = sessionStore.token() ?: return
        viewModelScope.launch { deletePresetTask(token, presetUid, onSuccess) }
    }

    fun resetReport() { mutableReportState.value = ReportUiState() }
    // Requires a token, a description accepted by isReportDescriptionValid and no report in
    // flight. The state is replaced rather than copied, so an earlier message is dropped.
    fun submitReport(presetUid: String, reason: ReportReason, description: String) {
        val token = sessionStore.token() ?: return
        if (!isReportDescriptionValid(description) || mutableReportState.value.isSubmitting) return
        mutableReportState.value = ReportUiState(isSubmitting = true)
        viewModelScope.launch { submitReportTask(token, presetUid, reason, description) }
    }
    // Each toggle asks the API for the opposite of the current flag through updatePresetCommunity,
    // which handles the token check and the isSaving guard.
    fun toggleLike(presetUid: String) = updatePresetCommunity(toggleLikeAction(presetUid))
    fun toggleFavorite(presetUid: String) = updatePresetCommunity(toggleFavoriteAction(presetUid))
    // Following is blocked on one's own preset and while another community action is saving; the
    // state from before the save goes to the task.
    fun toggleAuthorFollow(authorUid: String) {
        val token = sessionStore.token() ?: return
        val current = mutableCommunityState.value
        if (current.isSaving || current.isOwnPreset) return
        mutableCommunityState.value = current.copy(isSaving = true)
        viewModelScope.launch { toggleAuthorFollowTask(token, authorUid, current) }
    }
    fun loadCommunityPage(destination: CommunityDestination, authorUid: String? = null) {
        val token = sessionStore.token() ?: return
        mutableCommunityPageState.value = CommunityPageState.Loading
        viewModelScope.launch { loadCommunityPageTask(destination, token, authorUid) }
    }
    // Unlike loadCommunityPage, it does not put the page into Loading first.
    fun toggleCommunityUserFollow(user: CommunityUserSummary, destination: CommunityDestination, authorUid: String? = null) {
        val token = sessionStore.token() ?: return
        viewModelScope.launch { toggleCommunityUserFollowTask(token, user, destination, authorUid) }
    }
    internal fun loadCommunityState(token: String, presetUid: String) {
        viewModelScope.launch { loadCommunityStateTask(token, presetUid) }
    }
    // The shared path for like and favorite: isSaving is set before the launch and blocks a second
    // action until updatePresetCommunityTask writes a new state. The snapshot taken before
    // isSaving is passed on, and the action derives the new value from it.
    private fun updatePresetCommunity(
        action: suspend (String, CommunityUiState) -> CommunityPresetState
    ) {
        val token = sessionStore.token() ?: return
        val current = mutableCommunityState.value
        if (current.isSaving) return
        mutableCommunityState.value = current.copy(isSaving = true)
        viewModelScope.launch { updatePresetCommunityTask(action, token, current) }
    }

    // Both loading and saving are cleared so the UI can retry, after the session may have been
    // dropped.
    internal fun handleCommunityFailure(error: Throwable, token: String) {
        expireSession(error, token)
        val current = mutableCommunityState.value
        mutableCommunityState.value = current.copy(
            isLoading = false,
            isSaving = false,
            message = error.message ?: "操作失败，请重试"
        )
    }

    // Adds the preset when no item shares its presetUid; otherwise it removes every item with that
    // uid, so selecting P twice leaves the list as it was.
    fun togglePresetSelection(preset: PresetListItem) {
        val selected = mutableSelectedPresets.value
        if (selected.none { it.presetUid == preset.presetUid }) {
            mutableSelectedPresets.value = selected + preset
            mutableFileDeliveryState.value = FileDeliveryState.Idle
            return
        }
        mutableSelectedPresets.value = selected.filterNot { item ->
            item.presetUid == preset.presetUid
        }
        mutableFileDeliveryState.value = FileDeliveryState.Idle
    }

    // An empty selection yields Ready with no items and no request. Device facts are required, so
    // until detection reaches Ready or Detected the state becomes Failed for the device step.
    fun loadUseList() {
        val selected = mutableSelectedPresets.value
        if (selected.isEmpty()) {
            mutableFileDeliveryState.value = FileDeliveryState.Ready(emptyList())
            return
        }
        val facts = currentDeviceFacts() ?: run {
            ClientErrorReporter.report("preset:use", "DEVICE_NOT_READY", "设备识别未完成")
            mutableFileDeliveryState.value = FileDeliveryState.Failed(
                emptyList(),
                "设备识别",
                "请先完成设备识别"
            )
            return
        }
        mutableFileDeliveryState.value = FileDeliveryState.Loading
        viewModelScope.launch { loadUseListTask(selected, facts) }
    }

    // Runs only from a Ready list that has at least one item, where every item canUse and device
    // facts are known; otherwise it returns silently.
    fun prepareSelectedPresets() {
        val state = mutableFileDeliveryState.value as? FileDeliveryState.Ready ?: return
        val facts = currentDeviceFacts() ?: return
        if (
            state.items.isEmpty() ||
            state.items.any { item -> !item.canUse }
        ) {
            return
        }
        mutableFileDeliveryState.value = FileDeliveryState.Preparing(state.items)
        viewModelScope.launch { prepareSelectedPresetsTask(state, facts) }
    }

    // Both Ready and Detected carry facts; any other state gives null.
    internal fun currentDeviceFacts(): AndroidDeviceFacts? =
        when (val state = mutableDeviceCompatibilityState.value) {
            is DeviceCompatibilityState.Ready -> state.facts
            is DeviceCompatibilityState.Detected -> state.facts
            else -> null
        }

    // Acts only while delivery waits for directory permission. A null uri ends in Failed. A stored
    // grant puts the items back into Ready and retries prepareSelectedPresets at once.
    fun authorizePresetDirectory(uri: Uri?) {
        val pending = mutableFileDeliveryState.value as? FileDeliveryState.PermissionRequired ?: return
        if (uri == null) {
            ClientErrorReporter.report("preset:directory-permission", "DIRECTORY_PERMISSION_DENIED", "未授予目录写入权限")
            mutableFileDeliveryState.value = FileDeliveryState.Failed(pending.items, "目录授权", "未授予目录写入权限")
            return
        }
        runCatching { managedPresetStore.selectDirectory(uri) }
            .onSuccess {
                mutableFileDeliveryState.value = FileDeliveryState.Ready(pending.items)
                prepareSelectedPresets()
            }
            .onFailure { error ->
                ClientErrorReporter.report("preset:directory-permission", error)
                mutableFileDeliveryState.value = FileDeliveryState.Failed(pending.items, "目录授权", "无法获得目录写入权限，请重新选择")
            }
    }

    // Needs a Success with a history batch uid, a token, facts from a Ready detection (Detected is
    // not enough here) and no feedback already sending or sent.
    fun submitImportFeedback(result: ImportResult, experience: String) {
        val success = mutableFileDeliveryState.value as? FileDeliveryState.Success ?: return
        val batchUid = success.historyBatchUid ?: return
        val token = sessionStore.token() ?: return
        val facts = (mutableDeviceCompatibilityState.value as? DeviceCompatibilityState.Ready)?.facts ?: return
        if (success.feedbackSubmitting || success.feedbackSubmitted) return
        mutableFileDeliveryState.value = success.copy(feedbackSubmitting = true, feedbackMessage = null)
        viewModelScope.launch { submitImportFeedbackTask(token, batchUid, result, experience, facts) }
    }

    // copy keeps the rest of IdentityState while loading; on success storeSession replaces the
    // whole state.
    fun login(username: String, password: String) {
        mutableIdentityState.value =
            mutableIdentityState.value.copy(isLoading = true, message = null)
        viewModelScope.launch {
            runCatching { IdentityApi.login(username, password) }
                .onSuccess { session -> storeSession(session) }
                .onFailure { error ->
                    mutableIdentityState.value =
                        mutableIdentityState.value.copy(
                            isLoading = false,
                            message = error.message ?: "登录失败",
                            isError = true
                        )
                }
        }
    }

    fun register(username: String, password: String) {
        mutableIdentityState.value =
            mutableIdentityState.value.copy(isLoading = true, message = null)
        viewModelScope.launch {
            runCatching { IdentityApi.register(username, password) }
                .onSuccess { session -> storeSession(session) }
                .onFailure { error ->
                    mutableIdentityState.value =
                        mutableIdentityState.value.copy(
                            isLoading = false,
                            message = error.message ?: "注册失败",
                            isError = true
                        )
                }
        }
    }

    // If the token cannot be saved, the server session is closed in the background and the user
    // stays signed out with an error. The user is set, and ClientErrorReporter.flush called, only
    // after a successful save.
    private fun storeSession(session: AppSession) {
        if (!sessionStore.save(session.accessToken)) {
            ClientErrorReporter.report("auth:store-session", "SESSION_STORAGE_FAILED", "无法安全保存登录状态")
            viewModelScope.launch { closeUnstoredSession(session) }
            mutableIdentityState.value = IdentityState(
                message = "无法安全保存登录状态",
                isError = true
            )
            return
        }
        mutableIdentityState.value = IdentityState(user = session.user)
        ClientErrorReporter.flush()
    }

    // The local token is cleared before the server call, so the app is signed out whatever
    // logoutTask does.
    fun logout() {
        val token = sessionStore.token()
        sessionStore.clear()
        mutableIdentityState.value = IdentityState()
        if (token != null) viewModelScope.launch { logoutTask(token) }
    }

    fun loadProfile() {
        val token = sessionStore.token() ?: return
        mutableProfileState.value = mutableProfileState.value.copy(isLoading = true, message = null)
        viewModelScope.launch { loadProfileTask(token) }
    }

    fun saveProfile(nickname: String, bio: String) {
        val token = sessionStore.token() ?: return
        if (mutableProfileState.value.isSaving) return
        mutableProfileState.value = mutableProfileState.value.copy(isSaving = true, message = null)
        viewModelScope.launch { saveProfileTask(token, nickname, bio) }
    }

    fun clearProfileMessage() {
        mutableProfileState.value = mutableProfileState.value.copy(message = null, isError = false)
    }

    // Content under five characters after trimming is ignored; for example, "  abc " trims to
    // length 3 and returns.
    fun submitFeedback(category: String, content: String, contact: String) {
        val token = sessionStore.token() ?: return
        if (
            mutableFeedbackState.value.isSubmitting ||
            content.trim().length < 5
        ) {
            return
        }
        mutableFeedbackState.value =
            FeedbackUiState(isSubmitting = true)
        viewModelScope.launch {
            submitFeedbackTask(token, category, content, contact)
        }
    }

    fun clearFeedbackState() {
        mutableFeedbackState.value = FeedbackUiState()
    }

    fun loadProfilePage(destination: ProfileDestination) {
        val token = sessionStore.token() ?: return
        // Drafts are read again from the store, which the MCP server's draft tool also writes.
        if (destination == ProfileDestination.DRAFTS) mutableLocalDrafts.value = draftStore.drafts()
        // EDIT and DRAFTS load nothing from the server, so the page state is left as it is.
        if (destination == ProfileDestination.EDIT || destination == ProfileDestination.DRAFTS) return
        mutableProfilePageState.value = ProfilePageState.Loading
        viewModelScope.launch { loadProfilePageTask(destination, token) }
    }

    fun selectHistory(items: List<DownloadHistoryItem>) {
        mutableSelectedPresets.value = mergeHistorySelection(mutableSelectedPresets.value, items)
        mutableFileDeliveryState.value = FileDeliveryState.Idle
    }

    private fun restoreSession() {
        val token = sessionStore.token() ?: run {
            mutableIdentityState.value = IdentityState()
            return
        }
        viewModelScope.launch { restoreSessionTask(token) }
    }

    // The stored token is passed with the request's token so shouldExpireSession can weigh both
    // before the login is cleared.
    internal fun expireSession(error: Throwable, requestToken: String) {
        if (shouldExpireSession(error, requestToken, sessionStore.token())) {
            sessionStore.clear()
            mutableIdentityState.value = IdentityState(message = "登录已失效，请重新登录", isError = true)
        }
    }
}
