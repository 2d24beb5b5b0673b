/*
 * Holds shared text lambdas. Those with a RowScope receiver fill Row-based slots, and plain ones
 * fill other slots, including a delete dialog's title and body.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsPresetDetailScreenKt {
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    /**
     * Matches deleteLabel's text and error color but has no receiver, so slots without RowScope
     * can show the same delete text.
     */
    internal val deleteText: @Composable () -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val reportText: @Composable () -> Unit = {
        Text("举报")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Uses textPrimary instead of the error color, so cancel looks different from the red delete
     * label.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = textPrimary)
    }

    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(
            text = "删除预设",
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val deleteDialogText: @Composable () -> Unit = {
        Text("确定要删除此预设吗？删除后将无法恢复。", color = textSecondary)
    }
}
