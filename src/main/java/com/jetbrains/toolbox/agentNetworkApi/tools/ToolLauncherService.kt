/*
 * Declares a remote service for launching a tool or Fleet for a project, shutting down a channel
 * and reading host status. Suspend calls return one result each, while the deprecated Flow calls
 * stream status updates.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * kotlinx.rpc builds the client and server sides from this annotated interface, so changing a
 * signature changes both ends of the connection.
 */
@Rpc
interface ToolLauncherService {
    /**
     * Request toolbox to start the relevant tool for a given tool and project.
     */
    suspend fun launchTool(request: ToolAndProjectInfo): BackendLaunchResultDto

    @Deprecated("Statuses are obtained via ToolProcessManager")
    fun monitorBackend(request: ToolAndProjectInfo): Flow<UnattendedHostStatusDto>

    suspend fun launchFleet(request: ToolAndProjectInfo): FleetLaunchResult

    suspend fun shutdown(channelId: RemoteChannelId)

    @Deprecated("Statuses are obtained via ToolProcessManager")
    fun fleetStatus(): Flow<Map<RemoteChannelId, FleetStatusDto>>

    @Deprecated("Statuses are obtained via ToolProcessManager")
    fun intelliJStatus(): Flow<Map<RemoteChannelId, IntelliJStatusJsonDto>>

    /**
     * Returns a single status snapshot for one channel instead of a stream.
     */
    suspend fun legacyStatus(channelId: RemoteChannelId): UnattendedHostStatusDto
}
