/*
 * Reads a preset ZIP stream once and records each entry's normalized path and uncompressed size.
 * It rejects the archive if there are too many entries, an unsafe or duplicate path, an oversized
 * entry or total, no entries, or a read failure. Otherwise it returns Ready with the entries and
 * the total.
 */
package com.bravovo.cloud

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

class PresetZipInspector(
    private val maxEntries: Int = 64,
    private val maxEntryBytes: Long = 2L * 1024L * 1024L,
    private val maxTotalBytes: Long = 8L * 1024L * 1024L,
) {
    fun inspect(input: InputStream): ZipInspection {
        return try {
            val entries = mutableListOf<ZipInspection.Entry>()
            val seen = linkedSetOf<String>()
            var total = 0L
            ZipInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Checked before the new entry is read, so exactly maxEntries entries pass and
                    // the next one rejects.
                    if (entries.size >= maxEntries) return ZipInspection.Rejected("ZIP 条目数量超过限制")
                    val safeName = normalize(entry.name) ?: return ZipInspection.Rejected("ZIP 包含不安全路径")
                    // Duplicates are compared after normalization, so "a//b" and "a\b" collide
                    // with "a/b".
                    if (!seen.add(safeName)) return ZipInspection.Rejected("ZIP 包含重复条目")
                    var size = 0L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Sizes come from the bytes actually decompressed, not header fields, and
                    // directories count as zero.
                    while (!entry.isDirectory) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        size += read
                        total += read
                        if (size > maxEntryBytes) return ZipInspection.Rejected("ZIP 单个条目超过限制")
                        // With the defaults, four 2 MiB entries reach the 8 MiB limit exactly and
                        // a fifth exceeds it.
                        if (total > maxTotalBytes) return ZipInspection.Rejected("ZIP 解压总大小超过限制")
                    }
                    entries += ZipInspection.Entry(safeName, size)
                    zip.closeEntry()
                }
            }
            // Input with no readable entries, such as non-ZIP bytes, is rejected.
            if (entries.isEmpty()) ZipInspection.Rejected("不是有效的 ZIP 文件") else ZipInspection.Ready(entries, total)
        } catch (e: IOException) {
            ZipInspection.Rejected("不是有效的 ZIP 文件")
        } catch (e: RuntimeException) {
            ZipInspection.Rejected("不是有效的 ZIP 文件")
        }
    }

    // Returns null for absolute, drive-letter, empty or ".."-containing entry paths.
    private fun normalize(raw: String): String? {
        val slashes = raw.replace('\\', '/')
        if (slashes.startsWith('/') || Regex("^[A-Za-z]:").containsMatchIn(slashes)) return null
        // Dropping empty and "." segments turns "./a//b" into "a/b".
        val parts = slashes.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }
}
