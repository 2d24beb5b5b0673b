/*
 * Holds one shared label lambda with a RowScope receiver, so it fits Row-based content slots.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBravovoAppKt {
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }
}
