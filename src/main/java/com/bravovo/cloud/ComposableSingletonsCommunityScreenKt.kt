/*
 * Holds two fixed lambdas for lazy grid items, each showing CommunityEmpty with its own message,
 * created once on this object and shared by every reference.
 */
package com.bravovo.cloud

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsCommunityScreenKt {
  @JvmField
  internal val noPresetsItem: @Composable LazyGridItemScope.() -> Unit = {
    CommunityEmpty("这里还没有预设")
  }

  @JvmField
  internal val noPublicWorksItem: @Composable LazyGridItemScope.() -> Unit = {
    CommunityEmpty("暂无公开作品")
  }
}
