/*
 * Finds an installed tool among the compatible ids whose build meets a minimum, or else installs
 * the first available one that does, and reports progress as a cold Flow of installation states.
 * The flow emits Started, then waits for every channel of a matching tool to settle, and emits
 * InstalledOrFound for the first Idle one that is new enough. If none qualifies, it queries the
 * available tools, emits Installing, installs, waits for the new channel to settle and emits a
 * terminal state. The waits run in the injected scope, not the collector's.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

class EducationalToolManager(
    private val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
    private val coroutineScope: CoroutineScope
) {
    fun findSuitableToolOrInstall(
        compatibleToolIds: List<ToolId>,
        minVersion: BuildNumber
    ): Flow<ToolInstallationState> = flow {
        Logger.info("Try looking for already installed tools with at least $minVersion version")
        emit(Started)

        // Jobs are awaited in list order, so the order of compatibleToolIds sets priority, and the
        // first suitable Idle channel wins even if a later one has a newer build.
        val toolStateJobs = mutableListOf<Deferred<ChannelStatus?>>()

        compatibleToolIds.forEach { toolId ->
            toolManager.state.forEach { (channelId, stateFlow) ->
                if (stateFlow.value.tool.toolId == toolId) {
                    // The jobs are started in the injected coroutineScope, so they are not
                    // children of the flow and keep running after an early return.
                    toolStateJobs.add(coroutineScope.async { waitForStableState(channelId) })
                }
            }
        }

        for (statusJob in toolStateJobs) {
            // A null status means the channel is no longer present in toolManager.state, so it is
            // skipped.
            val (channelId, channelState) = statusJob.await() ?: continue

            if (channelState is ChannelState.Idle) {
                val tool = channelState.tool
                val toolIdWithVersion = "${tool.toolId} (${tool.buildNumber})"
                when {
                    // The comparison is strict: with minVersion 233.1, an installed 232.5 is
                    // logged and skipped, while 233.1 itself is accepted.
                    tool.buildNumber < minVersion -> {
                        Logger.info("$toolIdWithVersion is already installed but its version less than $minVersion")
                    }

                    else -> {
                        Logger.info("Installed suitable tool is found: $toolIdWithVersion")
                        emit(InstalledOrFound(InstalledToolInfo(channelId, tool, false)))
                        // Returning here ends the flow after the terminal emit and skips
                        // installation entirely.
                        return@flow
                    }
                }
            }
        }

        Logger.info("Already installed suitable tool is not found")

        installAndWait(compatibleToolIds, minVersion)
    }

    private suspend fun FlowCollector<ToolInstallationState>.installAndWait(
        compatibleTools: List<ToolId>,
        minimumVersion: BuildNumber,
    ) {
        val availableToolsQuery = ToolPredicate.ByToolId(compatibleTools.toSet())
        // If the query yields null, the function returns without emitting any terminal state, so
        // collectors see only Started.
        val availableTools = availableToolsFacade.tools.queryToolsOrNull(availableToolsQuery)?.first ?: return
        // Only each tool's stable build is checked, and the first tool in query order that
        // qualifies is chosen.
        val toolWithVersionToInstall = availableTools.firstOrNull {
            it.stableToolBuild.build.id >= minimumVersion
        }

        if (toolWithVersionToInstall == null) {
            Logger.info("Failed to find tool to install with at least `$minimumVersion` version")
            emit(NotFound)
            return
        }

        val requestedToolBuild = toolWithVersionToInstall.stableToolBuild
        val toolWithVersionToInstallStr =
            "${toolWithVersionToInstall.tool.toolId} (${requestedToolBuild.build.id})"
        Logger.info("Try installing $toolWithVersionToInstallStr")
        emit(Installing(requestedToolBuild))
        val channelId = toolManager.install(requestedToolBuild, InstallSource.InstalledAutomatically)

        // NotInstalled, Failed or an unknown channel after installation all map to Failed below.
        val channelStatus = waitForStableState(channelId)
        val idleState = channelStatus?.channelState as? ChannelState.Idle
        val terminalToolInstallationState: TerminalToolInstallationState = if (idleState == null) {
            Logger.info("Failed to install $toolWithVersionToInstallStr")
            Failed
        } else {
            Logger.info("$toolWithVersionToInstallStr is successfully installed")
            InstalledOrFound(InstalledToolInfo(channelId, idleState.tool, true))
        }

        emit(terminalToolInstallationState)
    }

    // Suspends until the channel leaves its transitional states; null if the channel is unknown.
    private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? {
        val channelState = toolManager.state[channelId]?.first {
            it is ChannelState.Idle || it is ChannelState.NotInstalled || it is ChannelState.Failed
        } ?: return null
        return ChannelStatus(channelId, channelState)
    }

    /**
     * Pairs the channel id with its settled state so the caller can destructure both.
     */
    private data class ChannelStatus(val channelId: ChannelId, val channelState: State)

    sealed interface ToolInstallationState
    data object Started : ToolInstallationState
    data class Installing(val build: ToolBuild) : ToolInstallationState

    /**
     * Every terminal state is the last value the flow emits; installed is true only when this
     * manager performed the installation.
     */
    sealed interface TerminalToolInstallationState : ToolInstallationState
    data object NotFound : TerminalToolInstallationState
    data object Failed : TerminalToolInstallationState
    data class InstalledToolInfo(
        val channelId: ChannelId,
        val tool: InstalledTool,
        val installed: Boolean
    )

    data class InstalledOrFound(val info: InstalledToolInfo) : TerminalToolInstallationState
}
