/*
 * Runs the preset preview render on the IO dispatcher and suspends until the rendered bitmap
 * returns.
 */
package com.bravovo.cloud

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun renderPresetPreview(
    src: Bitmap,
    rawParameters: Map<String, String>,
): Bitmap = withContext(Dispatchers.IO) {
    XiaomiPresetRenderer.renderPreview(src, rawParameters)
}
