/*
 * Wraps injected callbacks for preset listing, lookup, device compatibility, error logs and local
 * draft saving, and normalises and validates inputs before each call. Every preset-specific
 * operation goes through getPreset, so its UUID check also guards compatibility checks and draft
 * edits. Draft edits merge the caller's overrides onto the fetched preset, enforce size limits,
 * and then pass the built draft to the save callback.
 */
package com.bravovo.cloud

import java.util.UUID

class AndroidMcpTools(
    private val list: suspend (DiscoveryFilter) -> List<PresetListItem>,
    private val detail: suspend (String) -> PresetDetail,
    private val deviceFacts: () -> AndroidDeviceFacts,
    private val compatibility: suspend (AndroidDeviceFacts, String, String) -> DeviceCompatibilityResult,
    private val saveLocalDraft: (PresetAuthoringDraft) -> Boolean,
    private val errorLogs: suspend (Int) -> List<ClientErrorLog> = { emptyList() }
) {
    // All three filters are trimmed, so whitespace-only input becomes the empty default.
    suspend fun listPresets(query: String = "", scene: String = "", tag: String = ""): List<PresetListItem> = list(DiscoveryFilter(query.trim(), scene.trim(), tag.trim()))

    // The trimmed text itself is passed to the detail callback, not a reformatted UUID.
    suspend fun getPreset(presetUid: String): PresetDetail = detail(validUuid(presetUid, "presetUid"))

    suspend fun checkCompatibility(presetUid: String): DeviceCompatibilityResult {
        val entry = getPreset(presetUid)
        // Combines device facts read at call time with the fetched preset's format key and version
        // uid.
        return compatibility(deviceFacts(), entry.formatKey, entry.summary.versionUid)
    }

    // The limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
    suspend fun queryErrorLogs(limit: Int = 20): List<ClientErrorLog> = errorLogs(limit.coerceIn(1, 50))

    suspend fun editPresetDraft(edit: AndroidPresetDraftEdit): LocalPresetDraftSaved {
        val entry = getPreset(edit.presetUid)
        // Only supplied values are trimmed and a null keeps the stored value unchanged, so a
        // supplied "  " fails the emptiness check below.
        val name = edit.name?.trim() ?: entry.summary.name
        val scene = edit.scene?.trim() ?: entry.summary.scene
        require(name.isNotEmpty() && name.length <= 100) { "name 不能为空且不能超过 100 个字符" }
        require(scene.isNotEmpty() && scene.length <= 50) { "scene 不能为空且不能超过 50 个字符" }
        val summary = edit.summary ?: entry.summary.summary
        val description = edit.description ?: entry.description
        val advice = edit.shootingAdvice ?: entry.shootingAdvice
        require(summary.length <= 300) { "summary 不能超过 300 个字符" }
        require(description.length <= 3000) { "description 不能超过 3000 个字符" }
        require(advice.length <= 1000) { "shootingAdvice 不能超过 1000 个字符" }
        // Only the edit's keys are checked for blankness; keys already on the preset are not.
        require(edit.rawParameters.keys.all { it.isNotBlank() }) { "参数名不能为空" }
        // Edit entries win on duplicate keys: stored {a=1} plus edit {a=2, b=3} gives {a=2, b=3},
        // which counts as two entries toward the 128 limit.
        val raw = entry.rawParameters + edit.rawParameters
        require(raw.size <= 128) { "原始参数不能超过 128 项" }
        raw.forEach { (key, value) -> require(key.length <= 200 && value.length <= 2000) { "原始参数名称或值过长" } }
        val draft = PresetAuthoringDraft(
            parsed = ParsedPresetDraft(
                sourceFilename = "MCP-" + entry.summary.presetUid + ".draft",
                workspaceType = entry.rebuildManifest.workspaceType,
                declaredDevice = null,
                createdAtMs = null,
                displayName = name,
                presetVersion = entry.rebuildManifest.presetVersion,
                activePresent = entry.rebuildManifest.activePresent,
                timePresent = entry.rebuildManifest.timePresent,
                rawParameters = raw,
                unknownEntries = emptyList(),
                warnings = listOf("由 Android MCP 创建的本地草稿，尚未提交")
            ),
            sourcePresetUid = entry.summary.presetUid,
            sourceVersionUid = entry.summary.versionUid,
            name = name,
            summary = summary,
            description = description,
            shootingAdvice = advice,
            scene = scene,
            scenes = listOf(scene)
        )
        // A false result throws IllegalStateException, so the receipt is returned only after a
        // successful save.
        check(saveLocalDraft(draft)) { "保存 Android 本地草稿失败" }
        return LocalPresetDraftSaved("LOCAL_DRAFT", entry.summary.presetUid, entry.summary.versionUid, draft.submissionUid)
    }

    private fun validUuid(value: String, field: String): String {
        val text = value.trim()
        require(runCatching { UUID.fromString(text) }.isSuccess) { "$field 格式不合法" }
        return text
    }
}
