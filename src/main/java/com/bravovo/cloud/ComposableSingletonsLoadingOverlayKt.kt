/*
 * Provides two shared loading-indicator lambdas. spinner pads a circular progress indicator inside
 * a Box that carries an accessibility description. spinnerCard places that same spinner in a
 * large-shaped Surface.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

object ComposableSingletonsLoadingOverlayKt {
    internal val spinner: @Composable () -> Unit = {
        Box(
            Modifier
                .padding(28.dp)
                .semantics { contentDescription = "正在加载" }
        ) {
            CircularProgressIndicator()
        }
    }

    internal val spinnerCard: @Composable () -> Unit = {
        Surface(shape = MaterialTheme.shapes.large, content = spinner)
    }
}
