/*
 * Persists preset authoring drafts in private shared preferences. It keeps one active draft under
 * a fixed key, plus a copy for each submission uid. It also copies any cached ZIP into
 * files/preset-drafts. save writes both the active and per-uid entries. open promotes a stored
 * draft to active, and restore rebuilds an ImportState.Ready from the active keys. restore accepts
 * a ZIP path only when it resolves inside the app's import cache or drafts directory.
 */
package com.bravovo.cloud

import android.content.Context
import java.io.File

internal class PresetDraftStore(private val context: Context) {
    private val preferences =
        context.getSharedPreferences("bravovo-preset-draft", Context.MODE_PRIVATE)

    init {
        // Move a draft stored only under the single active key into the per-draft entries.
        if (preferences.contains(keyDraft) &&
            preferences.all.keys.none { it.startsWith(keyDraftPrefix) }
        ) restore()?.let(::save)
    }

    /**
     * The ZIP is copied to <uid>.zip only when it is a regular file that differs from that target,
     * so a second save reuses the owned copy. A missing file stores a null path.
     */
    fun save(state: ImportState.Ready) {
        val draftsDir = File(context.filesDir, "preset-drafts").apply { mkdirs() }
        val owned = state.cachedFile?.takeIf(File::isFile)?.let { source ->
            File(draftsDir, "${state.draft.submissionUid}.zip").also { target ->
                if (source.canonicalFile != target.canonicalFile) source.copyTo(target, true)
            }
        }
        val draftText = PresetDraftCodec.encode(state.draft)
        // apply writes asynchronously, and the active key and the per-uid key receive identical
        // text in one edit.
        preferences.edit()
            .putString(keyDraft, draftText)
            .putString(keyCachedFile, owned?.absolutePath)
            .putString(keyDraftPrefix + state.draft.submissionUid, draftText)
            .putString(keyFilePrefix + state.draft.submissionUid, owned?.absolutePath)
            .apply()
    }

    fun drafts(): List<PresetAuthoringDraft> {
        val latest = preferences.getString(keyDraft, null)?.let(PresetDraftCodec::decode)
        val history = preferences.all.filterKeys { it.startsWith(keyDraftPrefix) }
            .values.mapNotNull { (it as? String)?.let(PresetDraftCodec::decode) }
        // The active draft is appended after the per-uid entries, so reversal puts it ahead of
        // them before the dedupe keeps the first entry per uid.
        return unsubmittedDrafts((history + listOfNotNull(latest))
            .reversed())
    }

    /**
     * Copies the per-uid file path into the active keys first, because restore reads only those.
     * commit is synchronous, so restore sees the new values.
     */
    fun open(uid: String): ImportState.Ready? {
        val draft = drafts().firstOrNull { it.submissionUid == uid } ?: return null
        preferences.edit().putString(keyDraft, PresetDraftCodec.encode(draft))
            .putString(keyCachedFile, preferences.getString(keyFilePrefix + uid, null))
            .commit()
        return restore()
    }

    /**
     * Removes the active cached path, so a later restore yields a Ready with no ZIP.
     */
    fun saveLocal(draft: PresetAuthoringDraft): Boolean {
        return preferences.edit()
            .putString(keyDraftPrefix + draft.submissionUid, PresetDraftCodec.encode(draft))
            .putString(keyDraft, PresetDraftCodec.encode(draft))
            .remove(keyCachedFile)
            .commit()
    }

    /**
     * Deletes the stored ZIP file. The active entries are cleared only when they hold this uid, so
     * deleting another draft leaves the open one intact.
     */
    fun delete(uid: String) {
        preferences.getString(keyFilePrefix + uid, null)?.let(::File)
            ?.takeIf(File::isFile)?.delete()
        val active = preferences.getString(keyDraft, null)
            ?.let(PresetDraftCodec::decode)?.submissionUid
        val editor = preferences.edit()
            .remove(keyDraftPrefix + uid)
            .remove(keyFilePrefix + uid)
        if (active == uid) editor.remove(keyDraft).remove(keyCachedFile)
        editor.commit()
    }

    fun restore(): ImportState.Ready? {
        val draft = preferences.getString(keyDraft, null)
            ?.let(PresetDraftCodec::decode) ?: return null
        val owned = listOf(
            File(context.cacheDir, "preset-imports"),
            File(context.filesDir, "preset-drafts"),
        ).map(File::getCanonicalFile)
        // Only trust a cached ZIP that lies inside one of the app's own directories.
        val cached = preferences.getString(keyCachedFile, null)
            ?.let(::File)?.canonicalFile
            ?.takeIf { file ->
                owned.any { file.path.startsWith(it.path + File.separator) } && file.isFile
            }
        // With no usable ZIP, a draft imported from a file (no source preset uid, non-blank
        // filename) comes back with a message, and any other draft comes back without one.
        if (cached == null) {
            return if (draft.sourcePresetUid == null && draft.parsed.sourceFilename.isNotBlank()) {
                ImportState.Ready(draft, null, emptyInspection(),
                    "临时 ZIP 已失效，请重新选择；已填写草稿仍然保留")
            } else ImportState.Ready(draft, null, emptyInspection())
        }
        // An inspection that is not Ready keeps the draft and its path, but pairs them with an
        // empty inspection and a message.
        val inspection = cached.inputStream().use(PresetZipInspector()::inspect) as? ZipInspection.Ready
            ?: return ImportState.Ready(draft, cached, emptyInspection(),
                "临时 ZIP 已损坏，请重新选择；已填写草稿仍然保留")
        return ImportState.Ready(draft, cached, inspection)
    }

    /**
     * Removes every key, per-uid entries included, but leaves the ZIP files on disk.
     */
    fun clear() = preferences.edit().clear().apply()

    private fun emptyInspection() =
        ZipInspection.Ready(emptyList(), 0L)

    private companion object {
        const val keyDraft = "draft"
        const val keyCachedFile = "cached-file"
        const val keyDraftPrefix = "draft:"
        const val keyFilePrefix = "file:"
    }
}
