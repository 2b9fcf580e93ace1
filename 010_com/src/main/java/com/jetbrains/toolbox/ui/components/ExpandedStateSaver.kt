/*
 * Saves one domain's expanded flag into shared storage and, if the list is now expanded, scrolls
 * the lazy list to its header. Callers set listExpandedState first and then run invoke from a
 * coroutine, because invoke reads that value for both the saved flag and the scroll decision.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private class ExpandedStateSaver(
  private val domain: String,
  private val storageManager: StorageManager,
  private val lazyListState: LazyListState,
  private val headerIndex: Int,
  private val storage: State<Storage>,
  private val listExpandedState: MutableState<Boolean>,
) {
  suspend operator fun invoke() {
    // update retries the lambda against the latest storage value, so the map is copied fresh on
    // each attempt. Entries for other domains are kept, and only this domain's entry is
    // overwritten.
    storageManager.storage.update {
      val displayProjectLists = it.displayProjectLists.toMutableMap()
      displayProjectLists[domain] = listExpandedState.value
      it.copy(
        displayProjectLists = displayProjectLists
      )
    }
    // Only expanding triggers a scroll, and collapsing leaves the position alone. delay takes
    // milliseconds, so the scroll to headerIndex starts 250 ms after the save.
    if (listExpandedState.value) {
      delay(250)
      lazyListState.animateScrollToItem(headerIndex)
    }
  }
}
