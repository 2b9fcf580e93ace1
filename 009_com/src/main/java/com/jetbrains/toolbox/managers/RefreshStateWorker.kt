/*
 * Refreshes one installed tool channel. It first checks that the installation directory still
 * exists. It then works out default, latest and rollback update choices from the current feed
 * snapshot, and lets each refresh handler adjust the tool instance in turn. Default and latest run
 * the same search with two different build filters, and a small enough patch chain is preferred
 * over a full download. If computing the choices fails, the result is a Refreshed event with the
 * unchanged tool and no updates.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.findPatchSequence
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PatchSequence
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass

/**
 * Compute which updates should be presented to the user based on the available tools and the channel settings.
 *
 * @property availableTools available builds
 * @property handlers list of refresh handlers
 * @property fileSystem the file system to use
 */
class RefreshStateWorker(
        private val availableTools: StateFlow<AvailableTools>,
        private val handlers: List<ToolRefreshHandler>,
        private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.Refreshing> {

    private val noUpdates = ChangeOptions(null, null, null)

    override val state: KClass<ChannelState.Refreshing>
        get() = ChannelState.Refreshing::class

    override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
        val originToolInstance = ToolInstance(state.channel, state.tool)

        val currentDir = state.channel.installationDirectory
        // This check runs before anything else, so a deleted install yields DirectoryMissing
        // instead of update choices.
        if (!fileSystem.exists(currentDir)) {
            Logger.warn("Tool directory `$currentDir` is missing. Removing the tool.")
            return ChannelEvent.DirectoryMissing
        }
        return try {
            val availableTools = availableTools.value
            val changeOptions = calculateOptions(availableTools, state)
            var toolInstance = originToolInstance
            // Handlers run in list order, and each one receives the instance returned by the one
            // before. A handler that throws is logged and skipped, and the next handler gets the
            // last good instance.
            for (handler in handlers) {
                try {
                    toolInstance = handler.onRefresh(toolInstance)
                } catch (e: Exception) {
                    // Rethrows if the coroutine has been cancelled, so cancellation is not
                    // swallowed as an ordinary handler failure.
                    coroutineContext.ensureActive()
                    Logger.error(e, "Failed to execute ${handler::class.simpleName}")
                }
            }
            ChannelEvent.Refreshed(toolInstance, changeOptions)
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            Logger.error(e, "Failed to compute update for ${state.tool}")
            ChannelEvent.Refreshed(originToolInstance, noUpdates)
        }
    }

    private fun calculateOptions(
            availableTools: AvailableTools,
            state: ChannelState.Refreshing
    ): ChangeOptions {

        if (!state.channel.canOverwriteInstallationDirectory(fileSystem)) {
            val dir = state.channel.installationDirectory
            Logger.warn("Updates for tool '$dir' will not be shown to the user " +
                    "because the parent directory '${dir.parent}' is not writable.")
            return noUpdates
        }

        val defaultUpdate = getUpdate(
                availableTools,
                state.channel,
                state.tool,
                state.channel.updateFilter::defaultBuildFilter
        )
        val skippedUpdate = getUpdate(
                availableTools,
                state.channel,
                state.tool,
                state.channel.updateFilter::skippedBuildFilter
        )
        // The rollback target is the second entry of the build history, the one after the first.
        // With fewer than two entries there is no rollback.
        val rollback = state.channel.history.toolBuilds.drop(1).firstOrNull()?.let { ToolUpdate.Full(it) }

        return ChangeOptions(
                default = defaultUpdate,
                latest = skippedUpdate,
                rollback = rollback
        )
    }

    private fun getUpdate(availableTools: AvailableTools, channel: Channel, tool: InstalledTool,
                          buildFilter: (AvailableBuild) -> Boolean): ToolUpdate? {
        // Picks the highest build, by the build's own ordering, that matches the tool id and both
        // filters and has a build id above the installed build number. Returns null when no build
        // qualifies.
        val candidate = availableTools
                .filter(tool.toolId, channel.updateFilter::versionFilter, buildFilter)
                .filter { it.build.id > tool.buildNumber }
                .maxOrNull()
                ?: return null

        // Looks for a patch chain from the installed build number to the candidate, among the
        // patches of the candidate's application type. The result is null when that type or a
        // chain is absent.
        val patchSequence = availableTools
                .tools[candidate.tool.applicationType]
                ?.patchesGroupedByFrom
                ?.let { findPatchSequence(tool.buildNumber, candidate.build.id, it) }

        if (patchSequence != null && patchSequence.any()) {
            // Patches are only accepted if their total size stays below the full size reduced by 25% per patch
            if (patchSequence.sumOf { it.downloadSize } < candidate.build.downloadSize * (1 - 0.25 * patchSequence.size))
                return patchSequence.let {
                    ToolUpdate.Patches(
                            candidate,
                            PatchSequence(ToolInstance(channel, tool), it))
                }
        }
        return ToolUpdate.Full(candidate)
    }
}
