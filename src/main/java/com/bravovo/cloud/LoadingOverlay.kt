/*
 * Shows a modal spinner dialog only while visible is true; otherwise composes nothing.
 */
package com.bravovo.cloud

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun LoadingOverlay(visible: Boolean) {
    if (!visible) return
    // Both dismiss flags are off, so only clearing visible closes it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        ComposableSingletonsLoadingOverlayKt.spinnerCard()
    }
}
