/*
 * Resolves an installed tool from the tool manager's channel model, builds its process parameters,
 * announces the launch on a shared flow, hands it to the process launcher and records the outcome
 * with the usage logger. launchTool throws before emitting anything if the channel is missing or
 * its tool is not an InstalledTool. launchChildTool bypasses the model, the flow and the logging,
 * and passes a path straight to the process launcher.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.logToolLaunch
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class LocalToolLauncher(
    private val processLauncher: ProcessLauncher,
    private val toolManager: ToolManager,
    private val fusLogger: FeatureUsageLogger,
) : ToolLauncher {
    /**
     * With no replay or buffer, emit suspends until every current subscriber has taken the event,
     * and a subscriber that joins later never sees earlier launches.
     */
    private val _toolLaunch = MutableSharedFlow<ToolLauncher.ToolLaunch>()
    override val toolLaunch: SharedFlow<ToolLauncher.ToolLaunch> = _toolLaunch.asSharedFlow()

    override suspend fun launchTool(
        channelId: ChannelId,
        projectPath: String?,
        wait: Boolean,
        runAs: RunAsMode?,
        launchArguments: List<String>?
    ) {
        val channelState = toolManager.model.value[channelId] ?: error("Channel $channelId not found")
        val tool = channelState.tool as? InstalledTool ?: error("Channel $channelId is in invalid state")
        // An explicit runAs wins; otherwise the channel's runAsAdministrator flag picks the mode.
        val mode = runAs ?: if (channelState.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
        // Explicit arguments replace the channel's rather than merging with them, and a project
        // path is appended last. For example, channel args [a] with null launchArguments and path
        // "p" give [a, p].
        val arguments = (launchArguments ?: channelState.channel.launchArguments) + listOfNotNull(projectPath)
        val toolParameters = ToolParameters.of(tool, channelState.channel)
        val process = ProcessParameters(arguments = arguments, wait = wait, runAs = mode)

        _toolLaunch.emit(ToolLauncher.ToolLaunch(tool, process))

        var fired = false

        try {
            // A launch counts as fired when the launcher returns a handle, or when the caller
            // asked to wait even though no handle came back.
            fired = processLauncher.launch(toolParameters, process) != null || wait
        } catch (e: Exception) {
            // Rethrows cancellation first, so a cancelled launch is neither logged as a warning
            // nor reported as FAILED.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to launch process for $channelId")

            logToolLaunch(fusLogger, tool, process, FusEnums.ToolActionResult.FAILED)

            throw e
        }

        if (!fired) {
            Logger.warn("No process was fired for $channelId")
        }

        val fusLaunchResult = when (fired) {
            true -> FusEnums.ToolActionResult.SUCCEEDED
            false -> FusEnums.ToolActionResult.FAILED
        }

        logToolLaunch(fusLogger, tool, process, fusLaunchResult)
    }



    override suspend fun launchChildTool(
        path: Path,
        arguments: List<String>,
        runAs: RunAsMode
    ) {
        processLauncher.launch(ToolParameters.of(path, arguments), ProcessParameters(runAs = runAs))
    }
}
