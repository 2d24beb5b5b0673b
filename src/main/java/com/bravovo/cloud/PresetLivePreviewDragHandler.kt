/*
 * Turns horizontal drags into a split ratio written to shared float state, so any composable
 * reading that state sees the new split position.
 */
package com.bravovo.cloud

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PresetLivePreviewDragHandler(
    private val downscaledSource: Bitmap?,
    private val splitRatioState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no downscaled source the handler returns at once and no drags are detected.
        if (downscaledSource == null) return
        // Horizontal drags move the split position, kept within 5%..95% of the width.
        detectHorizontalDragGestures { change, dragAmount ->
            change.consume()
            // The floor of 1 avoids dividing by zero at zero width; for example, x=300 on a width
            // of 600 gives 0.5.
            val width = size.width.toFloat().coerceAtLeast(1f)
            // The ratio follows the pointer's absolute x, not dragAmount, so the split jumps to
            // the finger.
            splitRatioState.floatValue = (change.position.x / width).coerceIn(0.05f, 0.95f)
        }
    }
}
