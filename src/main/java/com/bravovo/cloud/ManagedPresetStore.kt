/*
 * Writes generated preset zip files to a shared location and tracks which files it wrote. With no
 * directory chosen they go through MediaStore Downloads under DIRECTORY; after selectDirectory
 * they are created in the granted document tree. replace gives commitManagedBatch callbacks to
 * create, publish, delete and record files, and the written URIs are kept in preferences so the
 * next batch can remove them.
 */
package com.bravovo.cloud

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.net.toUri

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ManagedPresetStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("bravovo-managed-presets", Context.MODE_PRIVATE)
    /**
     * Shows the chosen tree by taking the text after the colon in its document id, so an id
     * "primary:Download/x" gives "Download/x"; with no choice it is DIRECTORY.
     */
    val directory: String
        get() = preferences.getString("directory", null)
            ?.let { DocumentsContract.getTreeDocumentId(it.toUri()).substringAfter(':') }
            ?: DIRECTORY

    fun selectDirectory(uri: Uri) {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // commit is used so that a failed write throws here through check.
        check(preferences.edit().putString("directory", uri.toString()).commit()) { "保存目录授权失败" }
    }

    suspend fun replace(files: List<GeneratedPresetZip>): List<String> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val treeUri = preferences.getString("directory", null)?.toUri()
        // The URIs recorded by the previous batch; they are handed to commitManagedBatch along
        // with the new files.
        val previous = preferences.getStringSet("uris", emptySet()).orEmpty()
        // Writes each file as pending, then publishes the batch and removes the previously managed files.
        commitManagedBatch(
            files,
            previous,
            { file ->
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, DIRECTORY)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // MediaStore rows start as pending and are published later; a file in a document
                // tree is created directly, and the pending columns only apply to the MediaStore
                // path.
                val uri = if (treeUri == null) {
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                } else {
                    val parent = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri),
                    )
                    DocumentsContract.createDocument(resolver, parent, "application/zip", file.filename)
                } ?: throw IOException("无法在下载目录创建文件")
                try {
                    resolver.openOutputStream(uri, "w")?.use { it.write(file.bytes) }
                        ?: throw IOException("无法写入下载目录")
                    uri.toString()
                } catch (error: Exception) {
                    // A file that cannot be written is deleted before the error is passed on.
                    runCatching { deleteManagedUri(resolver, uri) }
                    throw error
                }
            },
            { location ->
                if (treeUri == null) {
                    // Only MediaStore entries are published by setting IS_PENDING to 0, and
                    // anything other than exactly one updated row is an error; tree documents have
                    // no publish step here.
                    val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    if (resolver.update(location.toUri(), values, null, null) != 1) {
                        throw IOException("发布下载文件失败")
                    }
                }
            },
            { location -> deleteManagedUri(resolver, location.toUri()) },
            { uris -> preferences.edit().putStringSet("uris", uris).commit() },
        )
        // Returns the filenames, not the URIs.
        files.map { it.filename }
    }

    /**
     * Document URIs are deleted through DocumentsContract, others through the resolver.
     */
    private fun deleteManagedUri(resolver: ContentResolver, uri: Uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            DocumentsContract.deleteDocument(resolver, uri)
        } else {
            resolver.delete(uri, null, null)
        }
    }

    companion object {
        val DIRECTORY: String = "${Environment.DIRECTORY_DOWNLOADS}/米调云创/待导入"
    }
}
