/*
 * Launches a tool from the list by handing openTool a factory that starts the launch as an async
 * job in the view model's coroutine scope, then awaiting the value openTool returns. Both
 * functions tag the statistics with the MOUSE generator and the parent tool's id and build. Any
 * exception other than cancellation is turned into a generic launch error instead of being passed
 * to the caller.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async

/** Launches of the installed tools and their child tools from the list; a failed launch is reported through the view model. */
internal object ToolsListInternalUtils {
    /**
     * runAs and runInSplitMode are passed to launchTool as runAsMode and runInSandbox. Because try
     * is an expression, the result is either the awaited value or the value of the error call.
     */
    suspend fun launchInstalledTool(
        statisticsManager: StatisticsManager,
        onToolLaunched: () -> Unit,
        remoteEnvironmentId: DevEnvironmentId?,
        tool: InstalledToolViewState,
        toolsListViewModel: ToolsListViewModel,
        runAs: RunAsMode,
        runInSplitMode: Boolean,
    ) = try {
        openTool(statisticsManager, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.INSTALLED, {
            // The job runs in the view model's scope rather than the caller's, so cancelling the
            // caller ends only the await, not the launch itself.
            toolsListViewModel.coroutineScope.async {
                toolsListViewModel.launchTool(tool.channelId, tool.toolId, runAsMode = runAs, runInSandbox = runInSplitMode)
            }
        }, onToolLaunched, remoteEnvironmentId, tool.toolId, tool.build).await()
    } catch (e: Exception) {
        // Cancellation is rethrown because catching Exception would otherwise report a cancelled
        // caller as a failed launch.
        if (e is CancellationException) throw e
        toolsListViewModel.showGenericLaunchError(tool.name, tool.version, e)
    }

    /**
     * Launches the child's executable with its arguments and its own run-as mode. The statistics
     * are typed CHILD_INSTALLED but still carry the parent's toolId and build.
     */
    suspend fun launchChildTool(
        statisticsManager: StatisticsManager,
        onToolLaunched: () -> Unit,
        remoteEnvironmentId: DevEnvironmentId?,
        tool: InstalledToolViewState,
        toolsListViewModel: ToolsListViewModel,
        childTool: InstalledToolViewState.ChildTool,
    ) = try {
        openTool(statisticsManager, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.CHILD_INSTALLED, {
            toolsListViewModel.coroutineScope.async {
                toolsListViewModel.launchTool(childTool.executable, childTool.arguments, childTool.runAsMode)
            }
        }, onToolLaunched, remoteEnvironmentId, tool.toolId, tool.build).await()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // The error names the child by its title but gives the parent's version.
        toolsListViewModel.showGenericLaunchError(childTool.title, tool.version, e)
    }
}
