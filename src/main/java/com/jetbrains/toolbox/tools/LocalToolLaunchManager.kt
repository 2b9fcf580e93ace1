/*
 * Starts tools for a channel, sending tools tagged CommandLineTool to the command-line launcher
 * and all others through the process manager; a second overload starts a child tool by path. While
 * a channel launch runs, its id stays in the currentlyOpening state flow, and the finally block
 * removes it on return, exception or cancellation.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.cli.CommandLineToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okio.Path
import kotlin.time.Duration.Companion.seconds

class LocalToolLaunchManager(
    private val toolLauncher: ToolLauncher,
    private val toolProcessManager: ToolProcessManager,
    private val applicationInfoService: ApplicationInfoService,
    private val commandLineToolLauncher: CommandLineToolLauncher
) : ToolLaunchManager {

    /**
     * Ids form a set, so two overlapping launches of one channel share one entry, which the first
     * to finish removes.
     */
    override val currentlyOpening = MutableStateFlow(emptySet<ChannelId>())

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectId: ProjectId?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ) {
        try {
            currentlyOpening.update { it + channelId }

            if (applicationInfoService.hasTag(toolId, CommandLineTool)) {
                commandLineToolLauncher.launch(channelId, projectId?.value)
            } else {
                // A null process skips the wait below but still gets the delay.
                val process = toolProcessManager.launchTool(channelId, toolId, projectId, launchArguments, runAs, runInSplitMode)
                // do not remove opening channel for at least 3 seconds
                delay(3.seconds)
                // With wait set, this suspends until the state flow emits Terminated, where
                // takeWhile ends collection.
                if (wait && process != null)
                    process.state
                        .takeWhile { it !is ToolProcessState.Terminated }
                        .collect()
            }
        } finally {
            currentlyOpening.update { it - channelId }
        }
    }

    override suspend fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ) {
        // This path launch never touches currentlyOpening.
        toolLauncher.launchChildTool(path, arguments, runAsMode)
    }
}
