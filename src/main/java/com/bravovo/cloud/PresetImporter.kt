/*
 * Imports a shared preset ZIP from a content URI into the app cache and turns it into an editable
 * draft. It also builds new manual drafts. import copies the stream to a uniquely named .part file
 * under a size cap and renames it to .zip. It then inspects the archive with PresetZipInspector
 * and parses it with PresetProtocolParser. Each failing stage deletes its files and returns
 * ImportState.Failed with a message. createManual feeds createOnlineDraft into regenerateManual,
 * which writes a generated archive and re-reads it so the draft matches the file on disk.
 */
package com.bravovo.cloud

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PresetImporter {
    /**
     * The cap is 10,485,760 bytes. The check runs before each write, so a stream of exactly this
     * size passes and one more byte fails.
     */
    private const val MAX_ARCHIVE_BYTES = 10L * 1024 * 1024

    suspend fun import(context: Context, uri: Uri): ImportState = withContext(Dispatchers.IO) {
        val name = displayName(context, uri)
        val directory = File(context.cacheDir, "preset-imports").apply { mkdirs() }
        // Both paths share one random base name, so concurrent imports don't collide and every
        // catch block knows which files to remove.
        val partial = File(directory, "${UUID.randomUUID()}.part")
        val archive = File(directory, "${partial.nameWithoutExtension}.zip")
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return@withContext ImportState.Failed("无法读取分享的预设文件")
            input.use { source ->
                partial.outputStream().use { destination ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before writing, so the partial file never grows past the
                        // limit.
                        if (total > MAX_ARCHIVE_BYTES) {
                            partial.delete()
                            return@withContext ImportState.Failed("ZIP 文件超过 10 MB 限制")
                        }
                        destination.write(buffer, 0, read)
                    }
                }
            }
            // Only a fully copied file gets the .zip name, and a failed rename leaves no file
            // behind.
            if (!partial.renameTo(archive)) {
                partial.delete()
                return@withContext ImportState.Failed("保存预设临时文件失败")
            }
            val inspection = archive.inputStream().use(PresetZipInspector()::inspect)
            if (inspection !is ZipInspection.Ready) {
                archive.delete()
                return@withContext ImportState.Failed((inspection as ZipInspection.Rejected).reason)
            }
            // On success the archive is kept and passed into the Ready state with its inspection.
            // The lens parameters are normalized before the draft is wrapped.
            when (val parsed = PresetProtocolParser.parse(name, inspection)) {
                is PresetParse.Ready -> ImportState.Ready(
                    PresetAuthoringDraft(parsed.draft.copy(
                        rawParameters = XiaomiPresetCatalog.normalizeUniversalLensParameters(parsed.draft.rawParameters)
                    )), archive, inspection
                )
                is PresetParse.Rejected -> {
                    archive.delete()
                    ImportState.Failed(parsed.reason)
                }
            }
        } catch (e: SecurityException) {
            // Both files are deleted because the failure may happen before or after the rename.
            partial.delete(); archive.delete()
            ImportState.Failed("预设文件读取权限已失效，请重新选择")
        } catch (e: IOException) {
            partial.delete(); archive.delete()
            ImportState.Failed("读取预设文件中断，请重试")
        } catch (e: IllegalArgumentException) {
            partial.delete(); archive.delete()
            ImportState.Failed("无法解析分享的预设文件，请尝试从文件管理器导入")
        } catch (e: UnsupportedOperationException) {
            partial.delete(); archive.delete()
            ImportState.Failed("暂不支持直接读取该应用分享的文件，请先保存到本地后再导入")
        } catch (e: RuntimeException) {
            // This catch comes last because the three runtime exceptions caught above are
            // subclasses of RuntimeException.
            partial.delete(); archive.delete()
            ImportState.Failed("读取预设文件失败，请重试")
        }
    }


    /**
     * Builds a blank draft with the default online parameters, no source filename and an empty
     * inspection, so it has no cached file yet.
     */
    fun createOnlineDraft(): ImportState.Ready {
        val nowMs = System.currentTimeMillis()
        // A blank Build.DEVICE falls back to "android".
        val device = Build.DEVICE.orEmpty().takeIf(String::isNotBlank) ?: "android"
        val parsed = ParsedPresetDraft(
            sourceFilename = "",
            workspaceType = "Manual",
            declaredDevice = device,
            createdAtMs = nowMs.toString(),
            displayName = "我的预设",
            presetVersion = 3,
            activePresent = true,
            timePresent = true,
            rawParameters = XiaomiPresetCatalog.defaultOnlineRawParameters(),
            unknownEntries = emptyList(),
            warnings = emptyList()
        )
        return ImportState.Ready(PresetAuthoringDraft(parsed), cachedFile = null, inspection = ZipInspection.Ready(emptyList(), 0))
    }

    fun createManual(context: Context): ImportState.Ready = regenerateManual(
        context, createOnlineDraft()
    )

    fun regenerateManual(context: Context, state: ImportState.Ready): ImportState.Ready {
        // Any failure is reported, including a ClassCastException from the two casts below, and
        // the unchanged state is returned.
        return runCatching {
            val draft = state.draft
            // A null or non-numeric stored timestamp falls back to the current time.
            val createdAt = draft.parsed.createdAtMs?.toLongOrNull() ?: System.currentTimeMillis()
            // The device name is kept only if it contains just letters, digits, dots and hyphens.
            // A blank name gets the default.
            val generated = ManualV3ZipGenerator.generate(
                displayName = draft.name.ifBlank { "我的预设" },
                deviceCodename = draft.parsed.declaredDevice?.takeIf { Regex("[A-Za-z0-9.-]+").matches(it) } ?: "android",
                createdAtMs = createdAt,
                rawParameters = XiaomiPresetCatalog.normalizeUniversalLensParameters(draft.parsed.rawParameters),
                activePresent = draft.parsed.activePresent,
                timePresent = draft.parsed.timePresent,
                maxZipBytes = 5120
            )
            val directory = File(context.cacheDir, "preset-imports").apply { mkdirs() }
            // Naming the file by submissionUid means regenerating the same draft overwrites the
            // same archive.
            val archive = File(directory, "${draft.submissionUid}.zip").apply { writeBytes(generated.bytes) }
            val inspection = archive.inputStream().use(PresetZipInspector()::inspect) as ZipInspection.Ready
            // The draft is re-parsed from the written archive so its fields match the generated
            // file.
            val parsed = PresetProtocolParser.parse(generated.filename, inspection) as PresetParse.Ready
            state.copy(draft = draft.copy(parsed = parsed.draft), cachedFile = archive, inspection = inspection, fileIssue = null)
        }.onFailure { ClientErrorReporter.report("preset:regenerate-manual", it) }.getOrDefault(state)
    }

    /**
     * Query errors are swallowed, the name is cut to 160 characters, and a missing or blank name
     * gets a default.
     */
    fun displayName(context: Context, uri: Uri): String {
        val queried = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: RuntimeException) {
            null
        }
        return queried?.take(160)?.takeIf(String::isNotBlank) ?: "共享预设.zip"
    }
}
