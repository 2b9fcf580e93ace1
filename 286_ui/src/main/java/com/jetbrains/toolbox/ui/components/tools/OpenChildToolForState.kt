/*
 * Launches a child entry of an installed tool from a mouse action. It hands openTool a launcher
 * that runs the child's executable, arguments and run-as mode through the view model, and tags the
 * launch as a child-installed tool. A ResultException or IllegalStateException becomes a generic
 * launch error in the view model, cancellation is absorbed, and any other exception reaches the
 * caller.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import java.util.concurrent.CancellationException

private suspend fun openChildToolForState(
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  toolState: InstalledToolViewState,
  windowId: String,
  toolsListViewModel: ToolsListViewModel,
  childTool: InstalledToolViewState.ChildTool
) {
  // openTool receives the parent's toolId and build; only the launch lambda reads fields of the
  // child.
  try {
    openTool(
      statisticsManager,
      uiGenerator = FusEnums.UIGenerator.MOUSE,
      toolType = FusEnums.ToolType.CHILD_INSTALLED,
      launchTool = {
        toolsListViewModel.launchTool(
          childTool.executable,
          childTool.arguments,
          childTool.runAsMode,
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
    // Unlike the ResultException branch, this error names the child by its title rather than by
    // the parent's name, while the version still comes from the parent.
    toolsListViewModel.showGenericLaunchError(
      toolStateName = childTool.title,
      version = toolState.version,
      resultException = illegalStateException
    )
  }
}
