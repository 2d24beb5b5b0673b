package com.bravovo.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsPresetDetailScreenKt {
    internal val `lambda$19564563`: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    /**
     * This plain variant and the RowScope one below show the same red "删除" label, for slots with
     * and without a row receiver.
     */
    internal val `lambda$_384426588`: @Composable () -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1618009147`: @Composable () -> Unit = {
        Text("举报")
    }

    internal val `lambda$286337789`: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    /**
     * "取消" stays in textPrimary, so only the destructive action uses the error colour.
     */
    internal val `lambda$_2114295621`: @Composable RowScope.() -> Unit = {
        Text("取消", color = textPrimary)
    }

    internal val `lambda$_1168111978`: @Composable () -> Unit = {
        Text(
            text = "删除预设",
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The body warns that deletion cannot be undone.
     */
    internal val `lambda$_220945035`: @Composable () -> Unit = {
        Text("确定要删除此预设吗？删除后将无法恢复。", color = textSecondary)
    }
}
