/*
 * Builds a preset archive whose content lives entirely in entry names: each parameter becomes an
 * empty stored entry "p_key_value", optionally with "ac" and "t" markers, plus a "v_3" version
 * entry. generate checks the inputs, builds the sorted names, writes the ZIP in memory and
 * enforces the byte limit. verify then reads the bytes back through PresetZipInspector and
 * PresetProtocolParser before anything is returned. Every failure throws IllegalArgumentException.
 */
package com.bravovo.cloud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ManualV3ZipGenerator {
    private val safeDevice = Regex("[A-Za-z0-9.-]+")

    fun generate(
        displayName: String,
        deviceCodename: String,
        createdAtMs: Long,
        rawParameters: Map<String, String>,
        activePresent: Boolean,
        timePresent: Boolean,
        maxZipBytes: Int
    ): GeneratedPresetZip {
        require(safeDevice.matches(deviceCodename)) { "设备代号不安全" }
        require(createdAtMs > 0L) { "生成时间无效" }
        require(rawParameters.isNotEmpty()) { "预设没有可生成的参数" }
        require(maxZipBytes > 0) { "格式规则缺少有效的 ZIP 大小限制" }
        // Slashes, backslashes and control characters become spaces, and a blank result falls back
        // to the default name, so "a/b" becomes "a b".
        val cleanName = displayName.replace(Regex("[\\\\/\\p{Cc}]"), " ").trim().ifBlank { "预设" }
        val names = buildList {
            if (activePresent) add("ac")
            rawParameters.forEach { (key, value) ->
                require(key.isNotEmpty() && value.isNotEmpty()) { "参数键和值不能为空" }
                // Underscores separate the parts of an entry name; only the value is barred from
                // containing one.
                require('_' !in value) { "参数值不能包含下划线" }
                listOf(key, value).forEach { part ->
                    require(part.none { it == '/' || it == '\\' || it.isISOControl() }) {
                        "参数包含不安全字符"
                    }
                }
                add("p_${key}_$value")
            }
            if (timePresent) add("t")
            add("v_3")
        }.sorted()
        names.forEach { require(it.length <= 255) { "ZIP 条目名超过限制" } }
        val bytes = ByteArrayOutputStream().use { raw ->
            ZipOutputStream(raw).use { zip ->
                names.forEach { name ->
                    zip.putNextEntry(ZipEntry(name).apply {
                        // A STORED entry must have its size, compressed size and CRC set before
                        // putNextEntry, or ZipOutputStream throws; CRC32 of no data is 0.
                        method = ZipEntry.STORED
                        size = 0L
                        compressedSize = 0L
                        crc = CRC32().value
                        // 1980-01-01T00:00Z, the earliest timestamp a ZIP entry can hold
                        time = 315_532_800_000L
                    })
                    zip.closeEntry()
                }
            }
            // This runs after the inner use block has closed the ZipOutputStream, so the bytes
            // include the central directory.
            raw.toByteArray()
        }
        require(bytes.size <= maxZipBytes) { "生成的 ZIP 超过 $maxZipBytes 字节限制" }
        val filename = "Manual_${deviceCodename}_${createdAtMs}_$cleanName.zip"
        verify(filename, bytes, rawParameters, activePresent, timePresent)
        return GeneratedPresetZip(filename, bytes)
    }

    private fun verify(
        filename: String,
        bytes: ByteArray,
        rawParameters: Map<String, String>,
        activePresent: Boolean,
        timePresent: Boolean
    ) {
        val inspected = ByteArrayInputStream(bytes).use { PresetZipInspector().inspect(it) }
            as? ZipInspection.Ready ?: throw IllegalArgumentException("生成的 ZIP 回读失败")
        val parsed = (PresetProtocolParser.parse(filename, inspected) as? PresetParse.Ready)
            ?: throw IllegalArgumentException("生成的 ZIP 协议校验失败")
        // The round trip must reproduce version 3 and the exact parameter map and flags.
        require(parsed.draft.presetVersion == 3 &&
            parsed.draft.rawParameters == rawParameters &&
            parsed.draft.activePresent == activePresent &&
            parsed.draft.timePresent == timePresent) { "生成的 ZIP 回读结果不一致" }
    }
}
