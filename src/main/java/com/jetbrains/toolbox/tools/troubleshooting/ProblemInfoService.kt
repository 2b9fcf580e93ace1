/*
 * Resolves a tool's name, version, build number, product code and icon from a channel or a process
 * id. It prefers the copy installed in a remote dev environment that the tool's process is
 * connected to, and otherwise uses the local installation. Two suspending methods watch the
 * process manager's flows: one waits until a process with the pid yields a channel whose tool
 * resolves, and the other waits until no process on a channel holds the pid. The dev environment
 * manager and the connection tracker are optional, and without either one only the local lookup
 * can succeed.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull

class ProblemInfoService(
    private val coroutineScope: CoroutineScope,
    private val toolProcessManager: ToolProcessManager,
    private val localToolStateManager: ToolStateManager,
    private val devEnvironmentManager: DevEnvironmentManager?,
    private val connectionTracker: ClientConnectionTracker?
) {
    /**
     * buildNumber holds the raw value of the description's build number, and productCode and icon
     * may be null.
     */
    data class ToolInfo(
        val name: String,
        val version: String,
        val buildNumber: String,
        val productCode: String?,
        val icon: ImageId?
    )

    // Prefers the tool installed in the remote dev environment, falls back to the local installation.
    suspend fun getToolInfo(channelId: ChannelId): ToolInfo? {
        getRemoteToolDescription(channelId)?.let { return it.toToolInfo() }

        getLocalToolDescription(channelId)?.let { return it.toToolInfo() }

        /**
         * Null only when both the remote and the local lookups find nothing for the channel.
         */
        return null
    }

    /**
     * The tool whose process has [pid], found through the channel its process state names. Suspends until the tool
     * process manager knows such a process with a channel whose tool [getToolInfo] finds.
     */
    suspend fun getToolInfoByPid(pid: Pid): ToolInfo =
        toolProcessManager.getProcessesForPids(setOf(pid))
            .mapNotNull { processes ->
                processes.firstNotNullOfOrNull { (it.state.value as? ToolProcessState.MaybeHasChannelId)?.channelId }
                    ?.let { getToolInfo(it) }
            }
            .first()

    /**
     * Suspends until the tool of [channelId] has no running process with [pid] any more.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun waitForToolIsFinished(pid: Pid, channelId: ChannelId) {
        // flatMapLatest drops the combine for the old process list whenever the channel's list
        // changes, so new processes are watched too. An empty list counts as finished at once, and
        // states without a pid never match.
        toolProcessManager.getProcessesForChannel(channelId)
            .flatMapLatest { processes ->
                if (processes.isEmpty()) flowOf(true)
                else combine(processes.map { it.state }) { states -> states.none { (it as? ToolProcessState.HasPid)?.pid == pid } }
            }
            .first { it }
    }

    /**
     * Copies fields one to one, taking the string value of buildNumber.
     */
    private fun ToolDescription.toToolInfo() = ToolInfo(
        name = toolName,
        version = versionName,
        buildNumber = buildNumber.value,
        icon = icon,
        productCode = productCode,
    )

    private suspend fun getLocalToolDescription(channelId: ChannelId): ToolDescription? {
        return localToolStateManager
            .getInstalledTool(channelId)
            .value
    }

    private suspend fun getRemoteToolDescription(channelId: ChannelId): ToolDescription? {
        // Any missing piece returns null so getToolInfo falls back to local: no process or state,
        // no tracker or manager, a state without a connection, or a connection the tracker does
        // not know.
        val toolProcess = toolProcessManager.findByChannelId(channelId) ?: return null
        val processState = toolProcess.state.value ?: return null

        val connectionTracker = connectionTracker ?: return null
        val devEnvironmentManager = devEnvironmentManager ?: return null
        val disposableIdeConnection = (processState as? ToolProcessState.MaybeHasConnection)?.connection ?: return null
        val serverConnectionRequest = connectionTracker.tryFindConnectionByIdeId(disposableIdeConnection)?.targetEnvironment ?: return null

        // The request's plugin id and environment id together identify the environment, and its
        // targetIde becomes the remote channel id.
        val devEnvironmentId = DevEnvironmentId(
            DevEnvironmentProviderId(serverConnectionRequest.pluginId),
            serverConnectionRequest.environmentId
        )
        val remoteToolChannelId = ChannelId(serverConnectionRequest.targetIde)
        // Searches every provider's current environments, and a provider whose list is still null
        // contributes none.
        val devEnvironment = devEnvironmentManager
            .providers
            .value
            .flatMap { it.environments.value ?: emptyList() }
            .find { it.id == devEnvironmentId }

        // The remote state manager is obtained with this service's coroutine scope.
        val remoteToolStateManager = devEnvironment
            ?.rawInterfaces
            ?.value
            ?.getToolStateManager(coroutineScope)
            ?: return null

        // Here getInstalledTool may return null, so a missing remote state also yields null.
        return remoteToolStateManager
            .getInstalledTool(remoteToolChannelId)
            ?.value
    }
}
