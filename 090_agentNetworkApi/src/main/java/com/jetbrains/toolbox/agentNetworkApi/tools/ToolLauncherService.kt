package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * RPC service for launching tools, stopping them and streaming their statuses.
 */
@Rpc
interface ToolLauncherService {
    /**
     * Launch a tool for the given project and return the backend launch result. Fleet has its own
     * launchFleet call with a different result type. Statuses of the launched tool come from
     * ToolProcessManager, since the streaming methods here are deprecated.
     */
    suspend fun launchTool(request: ToolAndProjectInfo): BackendLaunchResultDto

    /** Start monitoring given backend and stream status */
    @Deprecated("Statuses are obtained via ToolProcessManager")
    suspend fun monitorBackend(request: ToolAndProjectInfo): Flow<UnattendedHostStatusDto>

    /** Launch a Fleet instance. */
    suspend fun launchFleet(request: ToolAndProjectInfo): FleetLaunchResult

    /** Stop a running tool */
    suspend fun shutdown(channelId: RemoteChannelId)

    /** Stream status updates of running Fleet instances */
    @Deprecated("Statuses are obtained via ToolProcessManager")
    suspend fun fleetStatus(): Flow<Map<RemoteChannelId, FleetStatusDto>>

    /** Stream status updates of running IntelliJ instances */
    @Deprecated("Statuses are obtained via ToolProcessManager")
    suspend fun intelliJStatus(): Flow<Map<RemoteChannelId, IntelliJStatusJsonDto>>
}
