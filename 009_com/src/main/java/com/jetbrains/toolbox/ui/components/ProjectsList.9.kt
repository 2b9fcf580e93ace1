/*
 * Provides thin wrappers that forward arguments to the project list composables or read a State's
 * current value, plus selection movement over a list of ListItem rows. Selection is held as a
 * MutableState<Int> index, where -1 means nothing is selected, and a MutableState<String?> key.
 * Both are changed only inside coroutines launched on the given scope, and each change runs under
 * the shared Mutex, so moves never overlap. moveSelectionToTop and moveSelectionToEnd are both
 * built on moveSelectionBy.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Passes every argument unchanged to Project.
 */
@Composable
private fun projectRestart(
  localProject: LocalProject,
  current: Boolean,
  opening: Boolean,
  useNewInstallLocation: Boolean,
  onClick: () -> Unit,
  titleContent: @Composable RowScope.() -> Unit,
) {
  Project(localProject, current, opening, useNewInstallLocation, onClick, titleContent)
}

/**
 * Reads the state's current value. The Float, map and settings readers below work the same way.
 */
private fun spaceProjectDisplayPath(displayPath: MutableState<String>): String = displayPath.value

@Composable
private fun spaceProjectRestart(
  project: RemoteProject,
  isAlreadyCloned: Boolean,
  onClick: (() -> Unit)?,
) {
  SpaceProject(project, isAlreadyCloned, onClick)
}

private fun projectDescriptionTextAlpha(textAlphaState: State<Float>): Float = textAlphaState.value

private fun projectDescriptionOpeningAlpha(openingAlphaState: State<Float>): Float = openingAlphaState.value

@Composable
private fun projectDescriptionRestart(text: String, opening: Boolean) {
  ProjectDescription(text, opening)
}

private fun spaceCloneMenuToolModels(toolManagerModel: State<Map<ChannelId, ChannelState>>): Map<ChannelId, ChannelState> = toolManagerModel.value

private fun spaceCloneMenuSettings(
  settings: State<SelfSettings>,
): SelfSettings = settings.value

@Composable
private fun spaceCloneMenuRestart(
  project: RemoteProject,
  isAlreadyCloned: Boolean,
) {
  SpaceCloneMenu(project, isAlreadyCloned)
}

@Composable
private fun projectMenuRestart(
  localProject: LocalProject,
  useNewInstallLocation: Boolean,
) {
  ProjectMenu(localProject, useNewInstallLocation)
}

/**
 * The index extensions read and write the selection index held in the state.
 */
private fun MutableState<Int>.currentIndexValue(): Int = value

private fun MutableState<Int>.setCurrentIndex(value: Int) {
  this.value = value
}

private fun MutableState<String?>.currentKeyValue(): String? = value

private fun MutableState<String?>.setCurrentKey(value: String?) {
  this.value = value
}

private fun moveSelectionBy(
  contentPadding: PaddingValues,
  density: Density,
  scope: CoroutineScope,
  mutex: Mutex,
  state: LazyListState,
  currentIndex: MutableState<Int>,
  currentKey: MutableState<String?>,
  items: List<ListItem>,
  delta: Int,
) {
  // A zero delta returns at once, so no coroutine is launched and no scroll happens.
  if (delta == 0) return
  // Converts the dp padding to pixels so it can be compared with the pixel offsets in layoutInfo.
  // For example, 8dp at density 2.0 gives 16, and toInt drops any fraction.
  val topContentPadding = (contentPadding.calculateTopPadding().value * density.density).toInt()
  val bottomContentPadding = (contentPadding.calculateBottomPadding().value * density.density).toInt()

  scope.launch {
    mutex.withLock {
      try {
        // The clamp keeps the index in -1..size-1. With 5 items, index 3 plus delta 10 gives 4,
        // and index 0 plus delta -3 gives -1. For an empty list, the range is -1..-1, so the index
        // becomes -1.
        currentIndex.setCurrentIndex((currentIndex.currentIndexValue() + delta).coerceIn(-1, items.size - 1))
        // Header rows are not selectable, so keep moving in the same direction past them.
        while (currentIndex.currentIndexValue() > -1 && currentIndex.currentIndexValue() < items.size - 1 && items[currentIndex.currentIndexValue()].isHeader()) {
          // The loop also ends when the index reaches -1 or the last index, so it cannot run
          // forever.
          currentIndex.setCurrentIndex((currentIndex.currentIndexValue() + delta).coerceIn(-1, items.size - 1))
        }
        // An index of -1 means there is no selection.
        if (currentIndex.currentIndexValue() != -1) {
          currentKey.setCurrentKey(items[currentIndex.currentIndexValue()].key)
          // Scroll only when the selected item is not fully inside the padded viewport.
          val isVisible = state.layoutInfo.visibleItemsInfo.any {
            it.index == currentIndex.currentIndexValue() &&
              it.offset >= state.layoutInfo.viewportStartOffset + topContentPadding &&
              it.offset + it.size <= state.layoutInfo.viewportEndOffset - bottomContentPadding
          }
          // animateScrollToItem suspends while the lock is held, so the next queued move waits
          // until the animation finishes.
          if (!isVisible) state.animateScrollToItem(currentIndex.currentIndexValue())
        }
        else {
          // Clearing the selection also clears the key and scrolls back to the first row.
          currentKey.setCurrentKey(null)
          state.animateScrollToItem(0)
        }
      }
      catch (t: Throwable) {
        // Errors from the move or the scroll are logged rather than rethrown. withLock still
        // releases the mutex.
        Logger.error(t)
      }
    }
  }
}

private fun moveSelectionToTop(
  items: List<ListItem>,
  currentIndex: MutableState<Int>,
  contentPadding: PaddingValues,
  density: Density,
  scope: CoroutineScope,
  mutex: Mutex,
  state: LazyListState,
  currentKey: MutableState<String?>,
) {
  // The index is reset to -1 under the lock after any queued moves, so 1 lands on 0. If any row is
  // a header it becomes 2, landing on 1.
  scope.launch { mutex.withLock { currentIndex.setCurrentIndex(-1) } }
  val delta = 1
  val hasHeader = items.any { it.isHeader() }
  moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, delta + (if (hasHeader) 1 else 0))
}

private fun moveSelectionToEnd(
  items: List<ListItem>,
  contentPadding: PaddingValues,
  density: Density,
  scope: CoroutineScope,
  mutex: Mutex,
  state: LazyListState,
  currentIndex: MutableState<Int>,
  currentKey: MutableState<String?>,
) {
  // A delta of items.size always clamps to the last index. With 5 items, starting from -1 or from
  // 2, the result is 4, and the header loop does not run at the last index.
  moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, items.size)
}
