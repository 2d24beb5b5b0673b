/*
 * Checks an inspected ZIP against preset format version 3 and returns either a parsed draft or a
 * rejection with a message. The checks run in order: all entries must be empty and at the root,
 * and there must be exactly one v_<n> entry whose number is 3. Next, p_ entries are decoded into
 * an ordered parameter map and unrecognized names are collected. Last, the workspace, device, time
 * and name are read from the source filename. The first failed check returns Rejected at once, and
 * the ac and t entries only set presence flags.
 */
package com.bravovo.cloud

object PresetProtocolParser {
    /**
     * matchEntire extracts the number, and matches skips version entries, so "v_3" yields 3 while
     * "v_3x" matches neither.
     */
    private val versionEntry = Regex("""v_(\d+)""")

    fun parse(
        sourceFilename: String,
        inspection: ZipInspection.Ready,
    ): PresetParse {
        // Entry names alone carry the preset data, so any entry with a nonzero size rejects the
        // archive.
        if (inspection.entries.any { it.bytes != 0L }) {
            return PresetParse.Rejected("当前预设格式要求条目正文为空")
        }
        if (inspection.entries.any { it.name.contains('/') }) {
            return PresetParse.Rejected("当前预设格式只支持根目录条目")
        }
        // A name that fits the pattern but holds a number too large for Int is dropped by
        // toIntOrNull, so it counts as no version.
        val versions = inspection.entries.mapNotNull { versionEntry.matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull() }
        // Two version entries conflict even when they carry the same number.
        if (versions.size > 1) {
            return PresetParse.Rejected("ZIP 包含冲突的格式版本")
        }
        val version = versions.singleOrNull() ?: return PresetParse.Rejected("ZIP 缺少格式版本")
        if (version != 3) {
            return PresetParse.Rejected("暂不支持这个预设格式版本")
        }
        // linkedMapOf keeps the parameters in the archive's entry order.
        val parameters = linkedMapOf<String, String>()
        val unrecognizedEntries = mutableListOf<String>()
        inspection.entries.forEach { entry ->
            when {
                entry.name == "ac" || entry.name == "t" || versionEntry.matches(entry.name) -> {}
                // Parameter entries are named "p_<identifier>_<value>"
                entry.name.startsWith("p_") -> {
                    val encodedIdentifier = entry.name.removePrefix("p_")
                    // Splitting at the last underscore lets identifiers contain underscores, so
                    // "p_pref_iso_key_400" gives identifier "pref_iso_key" and value "400".
                    val separator = encodedIdentifier.lastIndexOf('_')
                    // This rejects a missing separator (-1), an empty identifier (0) and an empty
                    // value (a trailing underscore).
                    if (separator <= 0 || separator == encodedIdentifier.lastIndex) {
                        return PresetParse.Rejected("ZIP 包含无法解析的参数条目")
                    }
                    val identifier = encodedIdentifier.substring(0, separator)
                    val value = encodedIdentifier.substring(separator + 1)
                    // putIfAbsent returns the earlier value for a repeated identifier, so a
                    // duplicate rejects the archive instead of overwriting the first value.
                    if (parameters.putIfAbsent(identifier, value) != null) {
                        return PresetParse.Rejected("ZIP 包含重复参数 $identifier")
                    }
                }
                else -> unrecognizedEntries += entry.name
            }
        }
        if (parameters.isEmpty()) {
            return PresetParse.Rejected("ZIP 中没有预设参数")
        }
        val metadata = sourceFilename.parseFilename()
        // When the filename gives no metadata, workspaceType is null and the check passes; only a
        // parsed type other than Manual is rejected.
        if (metadata.workspaceType != null && metadata.workspaceType != "Manual") {
            return PresetParse.Rejected("暂不支持这个预设工作区类型")
        }
        return PresetParse.Ready(
            ParsedPresetDraft(
                sourceFilename = sourceFilename,
                workspaceType = metadata.workspaceType,
                declaredDevice = metadata.declaredDevice,
                createdAtMs = metadata.createdAtMs,
                displayName = metadata.displayName,
                presetVersion = version,
                activePresent = inspection.entries.any { it.name == "ac" },
                timePresent = inspection.entries.any { it.name == "t" },
                rawParameters = parameters,
                unknownEntries = unrecognizedEntries,
                warnings = metadata.warnings,
            ),
        )
    }

    // Expected filename: "<workspaceType>_<device>_<createdAtMs>_<displayName>.zip"
    private fun String.parseFilename(): FilenameMetadata {
        // The ".zip" check ignores case, and limit 4 keeps any further underscores in the display
        // name, so "Manual_dev_123_My_Look.zip" gives the name "My_Look".
        val parts = if (endsWith(".zip", ignoreCase = true)) dropLast(4).split('_', limit = 4) else emptyList()
        // The timestamp part must be all digits. Any mismatch falls back to null fields, an empty
        // name and a warning rather than a rejection.
        if (parts.size == 4 && parts.none { it.isBlank() } && parts[2].all(Char::isDigit)) {
            return FilenameMetadata(
                workspaceType = parts[0],
                declaredDevice = parts[1],
                createdAtMs = parts[2],
                displayName = parts[3],
            )
        }
        return FilenameMetadata(
            warnings = listOf("原文件名无法提供设备、时间和名称，请手动补充"),
        )
    }

    /**
     * The defaults describe the fallback result for a filename that cannot be parsed.
     */
    private data class FilenameMetadata(
        val workspaceType: String? = null,
        val declaredDevice: String? = null,
        val createdAtMs: String? = null,
        val displayName: String = "",
        val warnings: List<String> = emptyList(),
    )
}
