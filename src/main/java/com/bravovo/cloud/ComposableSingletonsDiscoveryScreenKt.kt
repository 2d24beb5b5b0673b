/*
 * Keeps fixed composable lambdas, built once on this object and reused wherever they are
 * referenced. None reads state or takes parameters, so each always draws the same content. The
 * receiver type of each lambda limits the slot it can fill: RowScope for row content such as
 * button labels, a staggered grid item scope for the spinner, a lazy list item scope for the
 * empty-selection row, and no receiver for the drag handle. Colours come from the shared brand
 * value where set.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDiscoveryScreenKt {
  /**
   * Only this label fixes its size at 12 sp; the other labels take size from the surrounding text
   * style.
   */
  @JvmField
  internal val refreshScenesLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "刷新场景",
      color = brand,
      fontSize = 12.sp,
    )
  }

  @JvmField
  internal val reloadLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重新加载",
      color = brand,
    )
  }

  @JvmField
  internal val clearFilterLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "清除筛选",
      color = brand,
    )
  }

  /**
   * The spinner is 24 dp with 16 dp padding on every side, so the item is 56 dp tall, centred
   * across the full width.
   */
  @JvmField
  internal val loadingItem: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = brand,
        strokeWidth = 2.dp,
      )
    }
  }

  /**
   * No colour is given, so the text takes the content colour of its surrounding container.
   */
  @JvmField
  internal val useLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "使用",
      fontWeight = FontWeight.SemiBold,
    )
  }

  // Drag handle bar
  @JvmField
  internal val dragHandle: @Composable () -> Unit = {
    Box(
      modifier = Modifier
        .padding(vertical = 10.dp)
        .width(36.dp)
        .height(4.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.25f))
    )
  }

  /**
   * Passes compact = true to EmptyListState, unlike the grid placeholders.
   */
  @JvmField
  internal val noSelectionItem: @Composable LazyItemScope.() -> Unit = {
    EmptyListState("暂无选中的预设", compact = true)
  }
}
