/*
 * Launches an installed tool from a mouse action. openTool gets a launcher that asks the view
 * model to start the tool by channel and tool id with the chosen run-as mode and split-mode flag,
 * and the launch is tagged as an installed tool. A ResultException or IllegalStateException
 * becomes the same generic launch error naming the tool and its version, cancellation is absorbed,
 * and other exceptions reach the caller.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import java.util.concurrent.CancellationException

private suspend fun openToolForState(
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  toolState: InstalledToolViewState,
  windowId: String,
  toolsListViewModel: ToolsListViewModel,
  runAs: RunAsMode,
  runInSplitMode: Boolean?,
) {
  // runInSplitMode is nullable and is forwarded unchanged, so launchTool decides what null means.
  try {
    openTool(
      statisticsManager,
      uiGenerator = FusEnums.UIGenerator.MOUSE,
      toolType = FusEnums.ToolType.INSTALLED,
      launchTool = {
        toolsListViewModel.launchTool(
          toolState.channelId,
          toolState.toolId,
          runAs = runAs,
          runInSplitMode = runInSplitMode,
        )
      },
      onToolLaunched = onToolLaunched,
      remoteEnvironmentId = remoteEnvironmentId,
      toolId = toolState.toolId,
      toolBuild = toolState.build,
      windowId = windowId
    )
  } catch (cancellationException: CancellationException) {
    // do nothing here
  } catch (resultException: ResultException) {
    toolsListViewModel.showGenericLaunchError(
      toolStateName = toolState.name,
      version = toolState.version,
      resultException = resultException
    )
  } catch (illegalStateException: IllegalStateException) {
    toolsListViewModel.showGenericLaunchError(
      toolStateName = toolState.name,
      version = toolState.version,
      resultException = illegalStateException
    )
  }
}
