/*
 * Saves whether the local project list is expanded into stored settings and, when it is expanded,
 * scrolls to that list's header after a short pause.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun updateLocalProjectList(
  storageManager: StorageManager,
  lazyListState: LazyListState,
  headerIndex: Int,
  storageState: State<Storage>,
  listExpandedState: MutableState<Boolean>,
) {
  // The map is rebuilt from the current storage, only the "Local" key is changed, and every other
  // list's flag is kept.
  storageManager.storage.update {
    val displayProjectLists: MutableMap<String, Boolean> = it.displayProjectLists.toMutableMap()
    displayProjectLists["Local"] = listExpandedState.value
    it.copy(
      displayProjectLists = displayProjectLists,
    )
  }

  // When the list is collapsed, only the setting is saved and there is no delay or scroll.
  if (listExpandedState.value) {
    delay(250)
    lazyListState.animateScrollToItem(headerIndex)
  }
}
