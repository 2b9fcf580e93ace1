/*
 * Renders the installed-tool list inside a collapsible column, as an object that the column calls
 * with its scope. Each shown tool becomes one reorderable column holding its entry and its child
 * tools. Icon clicks and child clicks go to the launch helpers, and drag moves start
 * moveInstalledTool in a coroutine on the given scope. Each tool's opening flag lives in
 * remembered state keyed by its channel, while the first-entry and uninstall states are
 * MutableStates owned by the caller.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.traversal.traversalTarget

/**
 * Holds every input as a constructor field so that invoke can be passed wherever a composable
 * CollapsibleColumnScope lambda is expected; the collapsibleColumnScope argument itself is never
 * read.
 */
private class ToolsListCollapsibleColumnContent(
  private val allowReordering: Boolean,
  private val listIsFiltered: Boolean,
  private val shownInstalledTools: List<InstalledToolViewState>,
  private val scope: CoroutineScope,
  private val toolsListViewModel: ToolsListViewModel,
  private val informationalOnboardingFulfilled: Boolean,
  private val onboardingViewModel: OnboardingViewModel,
  private val firstInstalledEntryModelState: MutableState<InstalledToolViewState?>,
  private val onToolLaunching: () -> Unit,
  private val statisticsManager: StatisticsManager,
  private val onToolLaunched: () -> Unit,
  private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
) : @Composable CollapsibleColumnScope.() -> Unit {
  @Composable
  override fun invoke(collapsibleColumnScope: CollapsibleColumnScope) {
    // Reordering is allowed only for the full, unfiltered list with at least two entries; for
    // example, a filtered list of five, or an unfiltered list of one, turns off both dragging and
    // the drag handles.
    val isReorderingEnabled = allowReordering && !listIsFiltered && shownInstalledTools.size > 1
    // The move callback does not wait for the reorder; it starts moveInstalledTool in a new
    // coroutine on scope and returns at once.
    ReorderableColumn(onMove = { fromIndex, toIndex ->
      scope.launch {
        moveInstalledTool(toolsListViewModel, fromIndex, toIndex)
      }
    }, enabled = isReorderingEnabled) {
      // Keying by channelId keeps each row's remembered opening flag tied to its tool rather than
      // to its position when the list is reordered or filtered.
      shownInstalledTools.forEach { toolState ->
        key(toolState.channelId) {
          // Starts false and is written only through the setOpeningState callback passed to
          // launchInstalledTool; its value is shown as isOpening.
          val openingState = remember { mutableStateOf(false) }
          // The tool entry and its child tools share one reorderable target, so the children move
          // together with their parent.
          Column(
            modifier = Modifier.reorderableTarget(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
              val opening = openingState.value
              InstalledTool(
                model = toolState,
                viewModel = toolsListViewModel,
                onboardingViewModel = onboardingViewModel,
                showDragHandle = isReorderingEnabled,
                isOpening = opening,
                showFirstLaunchHint = !informationalOnboardingFulfilled && firstInstalledEntryModelState.value == toolState,
                traversalModifier = Modifier.traversalTarget(),
                onToolIconClicked = { runAsMode, launchInSplitMode ->
                  launchInstalledTool(
                    toolState = toolState,
                    toolsListViewModel = toolsListViewModel,
                    onToolLaunching = onToolLaunching,
                    scope = scope,
                    statisticsManager = statisticsManager,
                    onToolLaunched = onToolLaunched,
                    setOpeningState = { newValue -> openingState.value = newValue },
                    runAs = runAsMode,
                    runInSplitMode = launchInSplitMode
                  )
                },
                onUninstallConfirmed = { newTool ->
                  newUninstallingToolState.value = newTool
                }
              )
              toolState.childTools.forEach { childTool ->
                ChildTool(
                  model = childTool,
                  onClick = {
                    launchChildTool(
                      childTool,
                      toolsListViewModel,
                      onToolLaunching,
                      scope,
                      statisticsManager,
                      onToolLaunched,
                      toolState
                    )
                  },
                  modifier = Modifier.traversalTarget()
                )
              }
            },
          )
        }
      }
    }
  }
}
