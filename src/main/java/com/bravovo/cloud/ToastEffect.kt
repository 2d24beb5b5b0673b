package com.bravovo.cloud

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Shows [toast] as a short system toast whenever it changes to a non-null value, then calls
 * [onDismiss] so the caller can clear or act on the message. A null value shows nothing.
 */
@Composable
fun ToastEffect(
    toast: String?,
    onDismiss: () -> Unit = {},
) {
    val context = LocalContext.current
    // The latest callback is used, so a lambda that reads current state sees the newest values.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(toast) {
        if (toast == null) return@LaunchedEffect
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        currentOnDismiss()
    }
}
