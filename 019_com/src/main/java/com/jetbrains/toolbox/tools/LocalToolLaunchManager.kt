/*
 * Launches tools on the given coroutine scope and tracks which channels are mid-launch in a shared
 * state flow. A channel launch adds its id to the set and starts the process through the process
 * manager. It then waits three seconds, and optionally until the process terminates, before
 * removing the id on success or failure. A path launch goes straight to the launcher and does not
 * touch the set.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okio.Path

class LocalToolLaunchManager(
    private val toolLauncher: ToolLauncher,
    private val toolProcessManager: ToolProcessManager,
    private val coroutineScope: CoroutineScope
) : ToolLaunchManager {
    /**
     * Updated only through update, so concurrent launches don't drop each other's ids; two
     * overlapping launches of one channel share a single entry.
     */
    override val currentlyOpening = MutableStateFlow(emptySet<ChannelId>())

    override fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> {
        return coroutineScope.async {
            try {
                currentlyOpening.update { it + channelId }
                val process = toolProcessManager.launchTool(
                    channelId,
                    toolId,
                    projectPath,
                    launchArguments,
                    runAs,
                    runInSplitMode
                )
                // Keep the channel marked as opening for a short while after the launch
                delay(3.seconds)
                if (wait) {
                    // With wait, the Deferred completes only once the process state reaches
                    // Terminated, and the channel stays marked until then.
                    process.state.takeWhile { it !is ToolProcessState.Terminated }.collect()
                }
            } catch (e: Throwable) {
                // Removing the id before rethrowing means a failed or cancelled launch does not
                // leave the channel shown as opening.
                currentlyOpening.update { it - channelId }
                throw e
            }
            currentlyOpening.update { it - channelId }
        }
    }

    /**
     * Returns whatever launchChildTool returns and marks no channel as opening.
     */
    override fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ) = toolLauncher.launchChildTool(path, arguments, runAsMode)
}
