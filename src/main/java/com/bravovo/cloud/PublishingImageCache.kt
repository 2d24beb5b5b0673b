/*
 * Keeps decoded bitmaps in a memory LRU and image files on disk under SHA-256 names of their URLs,
 * trimmed oldest-first to 64 MiB.
 */
package com.bravovo.cloud

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.security.MessageDigest

internal object PublishingImageCache {
    private const val MAX_DISK_BYTES = 64L * 1024L * 1024L

    // Sized in kilobytes, assuming 4 bytes per pixel
    val memory = object : LruCache<String, ImageBitmap>(24 * 1024) {
        // A 1024x1024 bitmap costs 4096 of the 24576 units, and integer division rounds images
        // under 256 pixels to 0.
        override fun sizeOf(key: String, value: ImageBitmap): Int {
            return value.width * value.height * 4 / 1024
        }
    }

    fun file(cacheDir: File, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so every name has 64 characters.
        val key = digest.joinToString("") { "%02x".format(it) }
        return File(cacheDir, "publishing-images").apply { mkdirs() }.resolve(key)
    }

    // Deletes the oldest files until the directory fits the disk budget
    fun trimDirectory(directory: File) {
        // Returns without deleting if the directory cannot be listed.
        val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
        var totalBytes = files.sumOf { it.length() }
        for (file in files) {
            if (totalBytes <= MAX_DISK_BYTES) break
            totalBytes -= file.length()
            file.delete()
        }
    }
}
