/*
 * Calls onEnter on the current item while holding the mutex, so overlapping invocations run one
 * after another.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class EnterCurrentItemAction(
  private val mutex: Mutex,
  private val items: List<ListItem>,
  private val currentIndex: MutableState<Int>,
) {
  suspend operator fun invoke() = mutex.withLock {
    // Any index outside 0 until size does nothing, for example -1, or any index when items is
    // empty.
    if (currentIndex.value in 0 until items.size) {
      items[currentIndex.value].onEnter()
    }
  }
}
