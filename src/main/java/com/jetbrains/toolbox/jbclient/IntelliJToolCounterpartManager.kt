/*
 * Finds, installs and cancels the local client tool that matches an IntelliJ counterpart's
 * requested build. `install` first looks for a compatible channel in `toolManager.state` without
 * locking. It then checks again while holding `installMutex` before asking `toolManager` to
 * install `jetBrainsClient`, so concurrent callers that pass the first check start at most one
 * install. `findTool` searches `model` instead, while `getClient` searches the tool manager's live
 * state. Both pick a match through `bestCompatible`, which keeps the entries for which
 * `isCompatibleWith` holds and takes the one with the lowest `compatibleToolPriority`.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.clientExtension
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IntelliJToolCounterpartManager(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
) :
    AbstractToolCounterpartManager(toolManager) {

    private val installMutex = Mutex()

    /**
     * Returns null for counterparts that are not IntelliJ ones. Otherwise it returns a pair whose
     * Boolean is true only when this call started an install, together with the channel that
     * serves the counterpart.
     */
    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        if (tool !is ToolCounterpart.IntelliJToolCounterpart) {
            return null
        }

        getClient(tool)?.key?.let { channelId ->
            Logger.info("Local counterpart $tool is already installed (channelId=$channelId)")
            return false to channelId
        }

        Logger.info("Install local counterpart $tool")
        return installMutex.withLock {
            // The check is repeated under the lock because another caller may have installed the
            // client while this one waited. The non-local return leaves `install` and releases the
            // lock on the way out.
            getClient(tool)?.key?.let {
                return false to it
            }

            true to toolManager.install(
                WellKnownApplications.jetBrainsClient,
                tool.build,
                InstallSource.InstalledAutomatically
            )
        }
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        findTool(tool)?.let { channelId ->
            toolManager.cancel(channelId)
        }
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        return clientBuildInfoProvider.getBuild(tool)
    }

    /**
     * This reads `model` rather than `toolManager.state`, so its answer can differ from the one
     * `getClient` gives for the same counterpart.
     */
    override fun findTool(tool: ToolCounterpart): ChannelId? {
        return model.value.entries.bestCompatible(tool) { dependency -> dependency.value }?.key
    }

    private fun getClient(tool: ToolCounterpart): Map.Entry<ChannelId, StateFlow<State>>? {
        return toolManager.state.entries.bestCompatible(tool) { (_, state) -> state.value }
    }

    companion object {
        // Picks the compatible entry with the lowest priority value
        internal fun <T> Iterable<T>.bestCompatible(
            tool: ToolCounterpart,
            toState: (T) -> State
        ): T? {
            return filter {
                toState(it).isCompatibleWith(tool)
            }.minByOrNull {
                compatibleToolPriority(
                    toState(
                        it
                    )
                )
            }
        }

        /**
         * Being idle outranks being the client app. For example, an idle non-client tool scores 1
         * and wins over a busy `jetBrainsClient` channel, which scores 2.
         */
        internal fun compatibleToolPriority(state: State): Int {
            return if (state.tool.toolId == WellKnownApplications.jetBrainsClient && state is ChannelState.Idle) {
                0
            } else if (state is ChannelState.Idle) {
                1
            } else if (state.tool.toolId == WellKnownApplications.jetBrainsClient) {
                2
            } else {
                3
            }
        }

        internal fun State.isCompatibleWith(toolCounterpart: ToolCounterpart): Boolean {
            val currentTool = this.tool
            val thatTool = (toolCounterpart as? ToolCounterpart.IntelliJToolCounterpart) ?: return false
            // A tool counts as a client if it is `jetBrainsClient`, or if it is any tool other
            // than `air` that has a client launch command.
            val isClientTool = currentTool.toolId == WellKnownApplications.jetBrainsClient ||
                (currentTool.toolId != WellKnownApplications.air &&
                    currentTool.clientExtension?.clientLaunchCommand != null)
            if (isClientTool) {
                // An idle client tool matches when its installed build number equals the requested
                // build.
                if (this is ChannelState.Idle && currentTool.buildNumber == thatTool.build) {
                    return true
                }
            }

            // A tool of the same kind whose target build id equals the requested build is also
            // compatible.
            return isClientTool && this is ChannelState.HasTargetBuild && this.build.build.id == thatTool.build
        }
    }
}
