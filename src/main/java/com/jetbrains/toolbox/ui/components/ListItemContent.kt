/*
 * Renders one item and passes true to its content only when index equals the shared currentIndex.
 * Reading currentIndex here recomposes the item when the selection moves.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ListItemContent(
  private val item: ListItem,
  private val index: Int,
  private val currentIndex: MutableState<Int>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    item.content(index == currentIndex.value)
  }
}
