/*
 * Provides two fixed composables, built once: a back arrow icon tinted textPrimary and a retry
 * label, neither carrying any click handling itself.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsLegalDocumentScreenKt {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts; contentDescription names it for screen
   * readers.
   */
  @JvmField
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "返回",
      tint = textPrimary,
    )
  }

  /**
   * Sets only the text, so colour and size come from the enclosing content.
   */
  @JvmField
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "加载失败，点击重试",
    )
  }
}
