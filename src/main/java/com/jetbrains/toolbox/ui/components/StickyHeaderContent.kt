/*
 * Renders a header item and always passes false to its content, whatever currentIndex holds.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class StickyHeaderContent(
  private val item: ListItem,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    item.content(false)
  }
}
