/*
 * Saves whether the local project list is expanded into shared storage, then, only when expanded,
 * scrolls the list to its header after a short pause.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ProjectsListExpandEffect(
    private val storageManager: StorageManager,
    private val lazyListState: LazyListState,
    private val headerIndex: Int,
    private val storage: State<Storage>,
    private val listExpanded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        storageManager.storage.update {
            val newLists = it.displayProjectLists.toMutableMap()
            // Only the "Local" entry is overwritten; other list flags in the copied map keep their
            // values.
            newLists["Local"] = listExpanded.value
            it.copy(displayProjectLists = newLists)
        }

        // Collapsing writes the flag but never scrolls; expanding waits 250 ms before scrolling.
        if (listExpanded.value) {
            delay(250)
            lazyListState.animateScrollToItem(headerIndex)
        }
    }
}
