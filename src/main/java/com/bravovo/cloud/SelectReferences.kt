/*
 * Copies picked reference images on the IO dispatcher, then merges them into the draft of a Ready
 * import state, or reports the failure.
 */
package com.bravovo.cloud

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.selectReferencesTask(uniqueUris: List<Uri>) {
    runCatching { withContext(Dispatchers.IO) { copyReferences(uniqueUris) } }
        .onSuccess { copied ->
            val current = mutableImportState.value as? ImportState.Ready ?: return@onSuccess
            // Existing references come first, duplicates are dropped and at most five are kept;
            // for example, three existing plus four new gives the three plus the first two new.
            val merged = (current.draft.referenceUris + copied)
                .distinct()
                .take(5)
            updatePresetDraft(
                current.draft.copy(
                    coverUri = current.draft.coverUri ?: merged.firstOrNull(),
                    referenceUris = merged,
                ),
            )
        }
        .onFailure { error ->
            ClientErrorReporter.report("preset:pick-references", error)
            // The error is reported in every case, but the file issue is shown only while the
            // state is still Ready.
            val current = mutableImportState.value as? ImportState.Ready ?: return@onFailure
            mutableImportState.value = current.copy(
                fileIssue = error.message ?: "读取相册图片失败",
            )
        }
}
