/*
 * Decodes the image at a URI string, bounded by maxSize, into an ImageBitmap and adds it to the
 * shared memory cache under cacheKey.
 */
package com.bravovo.cloud

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private fun decodePublishingImage(
    context: Context,
    uri: String,
    maxSize: Int,
    cacheKey: String,
): Result<ImageBitmap> {
    // Any exception becomes a failed Result, and a bitmap is cached only after decoding succeeds.
    return runCatching {
        decodeBitmapWithAllocator(context, uri, maxSize, false)
            .asImageBitmap()
            .also { PublishingImageCache.memory.put(cacheKey, it) }
    }
}
