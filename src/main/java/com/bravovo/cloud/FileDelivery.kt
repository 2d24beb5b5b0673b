/*
 * Checks a preset selection against the current device, builds ZIP files for the usable presets,
 * and swaps them in for previously managed files. resolveUseItems loads each preset's detail and
 * attaches a reason whenever a check rejects it. generateUseBatch turns an all-usable list into
 * ZIPs using each item's parameter profile. commitManagedBatch inserts and publishes those files,
 * records their URIs, and only then deletes the old ones, so the calls run in that order.
 */
package com.bravovo.cloud

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Each selected item maps to its own UseItem, so one failing preset does not stop the rest.
 */
suspend fun resolveUseItems(
    selected: List<PresetListItem>,
    facts: AndroidDeviceFacts,
    loadDetail: suspend (String) -> PresetDetail,
    resolveCompatibility: suspend (AndroidDeviceFacts, String, String) -> DeviceCompatibilityResult?,
): List<UseItem> = selected.map { item ->
    runCatching {
        val detail = loadDetail(item.presetUid)
        // A differing version means the selection is stale.
        if (detail.summary.versionUid != item.versionUid) {
            return@runCatching UseItem(item, detail, null, "公开版本已变化，请重新选择")
        }
        if (detail.formatKey != "xiaomi-manual" ||
            detail.rebuildManifest.workspaceType != "Manual" ||
            detail.rebuildManifest.presetVersion != 3
        ) {
            return@runCatching UseItem(item, detail, null, "当前版本格式暂不支持本地生成")
        }
        manualV3WriteCandidateIssue(facts)?.let {
            return@runCatching UseItem(item, detail, null, it)
        }
        // A failed compatibility lookup falls back to the generic profile; cancellation still propagates.
        val compatibility = try {
            resolveCompatibility(facts, detail.formatKey, detail.summary.versionUid)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            null
        }
        val profile = compatibility?.compatibility?.parameterProfile ?: genericManualV3Profile
        val exportParameters = XiaomiPresetCatalog.normalizeUniversalLensParameters(detail.rawParameters)
            .filterKeys { it in profile.supportedRawParameterKeys }
        // Raw keys missing from the normalized, filtered map are ignored; for example, raw keys
        // {a, b} with only a supported give ignoredKeys [b].
        val ignoredKeys = detail.rawParameters.keys.filter { it !in exportParameters }.sorted()
        // The checks run in order and the first match becomes the reason.
        val reason = when {
            compatibility?.compatibility?.status == CompatibilityStatus.VERIFIED &&
                compatibility.compatibility.ruleUid != detail.ruleUid ->
                "预设格式规则已变化，请等待重新验证"
            detail.rawParameters.isEmpty() -> "预设没有可生成的参数"
            exportParameters.isEmpty() -> "预设没有可写入当前相机的参数"
            profile.requiredRawParameterKeys.any { it !in exportParameters } ->
                "预设缺少当前相机要求的参数"
            else -> null
        }
        UseItem(item, detail, compatibility, reason, exportParameters, ignoredKeys, profile)
    }.getOrElse { error ->
        if (error is CancellationException || error !is Exception) throw error
        UseItem(item, null, null, "读取或校验失败，请重试")
    }
}

@Throws(IOException::class)
fun generateUseBatch(
    items: List<UseItem>,
    facts: AndroidDeviceFacts,
    nowMs: Long,
): List<GeneratedPresetZip> {
    // Any device-level issue aborts with an IllegalArgumentException carrying that issue's text.
    manualV3WriteCandidateIssue(facts)?.let {
        require(false) { it ?: "当前设备不支持预设写入" }
    }
    require(items.isNotEmpty()) { "本次使用清单为空" }
    require(items.all { it.canUse }) { "请先移除不可使用的预设" }
    return items.mapIndexed { index, item ->
        val detail = requireNotNull(item.detail)
        val profile = requireNotNull(item.targetProfile) { "相机参数能力尚未收录" }
        ManualV3ZipGenerator.generate(
            detail.summary.name,
            facts.codename,
            nowMs + index,
            item.exportParameters,
            profile.activePresent,
            profile.timePresent,
            profile.maxZipBytes,
        )
    }
}

fun commitManagedBatch(
    files: List<GeneratedPresetZip>,
    oldUris: Set<String>,
    insert: (GeneratedPresetZip) -> String,
    publish: (String) -> Unit,
    delete: (String) -> Unit,
    save: (Set<String>) -> Boolean,
) {
    // Only URIs that were actually inserted are tracked, so rollback deletes exactly those.
    val inserted = mutableListOf<String>()
    try {
        files.forEach { file ->
            inserted += insert(file)
        }
        inserted.forEach(publish)
        // A false result from save throws here and triggers the rollback below.
        check(save(inserted.toSet())) { "保存托管文件记录失败" }
    } catch (error: Exception) {
        // Delete failures are swallowed so the original error is the one rethrown.
        inserted.forEach { uri -> runCatching { delete(uri) } }
        throw error
    }
    // Old files are removed only after the new set is saved, and failed deletes are ignored.
    oldUris.sorted().forEach { uri -> runCatching { delete(uri) } }
}
