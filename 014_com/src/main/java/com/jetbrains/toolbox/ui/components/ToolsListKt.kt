/*
 * Provides the entry points for launching a parent tool or a child tool from the list. Each one
 * refuses a disabled tool by showing an error from the view model. Otherwise it calls
 * onToolLaunching synchronously and then runs the after-check launch in a coroutine on the
 * caller's scope.
 */
package com.jetbrains.toolbox.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

/**
 * Passes setOpeningState, runAs and the split-mode flag on to launchToolAfterCheck; nothing is
 * awaited, so the function returns as soon as the coroutine is started.
 */
internal fun launchInstalledTool(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  onToolLaunching: () -> Unit,
  scope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  setOpeningState: (Boolean) -> Unit,
  runAs: RunAsMode,
  runInSplitMode: Boolean
) {
  if (!toolState.isEnabled) {
    toolsListViewModel.showDisabledToolLaunchError(toolState.name, toolState.version)
    return
  }

  onToolLaunching()

  scope.launch {
    launchToolAfterCheck(
      statisticsManager = statisticsManager,
      onToolLaunched = onToolLaunched,
      toolsListViewModel = toolsListViewModel,
      toolState = toolState,
      setOpeningState = setOpeningState,
      runAs = runAs,
      runInSplitMode = runInSplitMode
    )
  }
}

internal fun launchChildTool(
  childTool: InstalledToolViewState.ChildTool,
  toolsListViewModel: ToolsListViewModel,
  onToolLaunching: () -> Unit,
  scope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  parentToolViewState: InstalledToolViewState
) {
  if (!childTool.isEnabled) {
    // A child tool reports only its title, while a parent tool also passes its version.
    toolsListViewModel.showDisabledToolLaunchError(childTool.title)
    return
  }
  // Runs before the coroutine starts, so the caller is notified even if the later launch does not
  // finish.
  onToolLaunching()
  scope.launch {
    launchChildToolAfterCheck(

      statisticsManager = statisticsManager,
      onToolLaunched = onToolLaunched,
      toolsListViewModel = toolsListViewModel,
      parentToolViewState = parentToolViewState,
      childToolViewState = childTool
    )
  }
}
