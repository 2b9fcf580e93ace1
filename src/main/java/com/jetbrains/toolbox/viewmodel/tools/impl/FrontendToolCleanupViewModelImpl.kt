/*
 * Lists the cached JetBrains Client installations and uninstalls them on request. The state flow
 * watches the tool manager's model and keeps only JetBrains client channels. For each one it
 * measures the installation folder on disk and reads the modification time of the logs folder,
 * then publishes the result, starting eagerly with an empty list. The delete methods launch in the
 * given scope, log a statistics event first and then ask the tool manager to uninstall. The
 * removal reaches the screen only once the model changes.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path

class FrontendToolCleanupViewModelImpl(
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    internal val fileSystem: FileSystem,
    internal val coroutineScope: CoroutineScope,
) : FrontendToolCleanupViewModel {
    /**
     * Everything loadTool needs about one client channel, read from the model before any disk
     * access.
     */
    internal data class ChannelData(
        val channelId: ChannelId,
        val toolName: String,
        val version: BuildNumber,
        val installationPath: Path,
        val logsPath: Path?,
    )

    /**
     * Every model emission recomputes the whole list, including the recursive size walk of every
     * client, and Eagerly starts collecting at construction, so this work begins even with no
     * subscriber.
     */
    override val state: StateFlow<FrontendToolCleanupViewState> = toolManager.model
        .map { channels ->
            // Only channels whose tool is the JetBrains client are kept, so no match gives an empty set.
            channels.mapNotNull { (channelId, state) ->
                if (state.tool.toolId != WellKnownApplications.jetBrainsClient) return@mapNotNull null
                // The logs path is null when no default config directories are found.
                ChannelData(
                    channelId,
                    state.tool.toolName,
                    state.tool.buildNumber,
                    state.channel.installationDirectory,
                    state.toToolInstanceOrNull()?.getCurrentDefaultConfigDirectories()?.logs?.expanded,
                )
            }.toSet()
        }
        // Each load runs before the next one starts, so results keep the set's order.
        .map { clients -> FrontendToolCleanupViewState(clients.map { loadTool(it) }) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, FrontendToolCleanupViewState(emptyList()))

    internal fun loadTool(client: ChannelData): FrontendToolCleanupViewState.FrontendTool {
        // A recursive walk of the whole installation tree, so its cost grows with the client's
        // file count.
        val sizeInBytes = fileSystem.calculateSizeRecursively(client.installationPath)

        // Last launch is taken from when the logs path was last modified; no logs path or no
        // metadata leaves it null.
        val lastLaunchInfo = client.logsPath?.let {
            fileSystem.metadataOrNull(it)?.lastModifiedAtMillis
        }?.let { Instant.fromEpochMilliseconds(it) }

        // The display name is the tool name and version joined by one space.
        return FrontendToolCleanupViewState.FrontendTool(
            client.channelId,
            client.version,
            "${client.toolName} ${client.version}",
            sizeInBytes,
            lastLaunchInfo,
        )
    }

    override fun deleteFrontendTool(tool: FrontendToolCleanupViewState.FrontendTool, eventGenerator: UIGenerator) {
        coroutineScope.launch {
            // The event carries the tool's build version, so the deleted version is recorded.
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = UIAction.DELETE
                generator = eventGenerator
                version = tool.version
            }
            // Runs only after the event is logged, and the list changes only when the model flow
            // above emits.
            toolManager.uninstall(tool.channelId)
        }
    }

    override fun deleteAllFrontendTools(eventGenerator: UIGenerator) {
        coroutineScope.launch {
            // all = true marks a bulk deletion, and no version is set here.
            statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
                action = UIAction.DELETE
                generator = eventGenerator
                all = true
            }
            // Reads the state when the coroutine runs, so clients that appear later are not
            // removed, and the uninstalls run one after another.
            state.value.tools.forEach { toolManager.uninstall(it.channelId) }
        }
    }
}
