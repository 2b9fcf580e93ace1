/*
 * Declares the remote contract a client uses to ask a backend to launch a tool or Fleet for a
 * project, shut down a channel, or fetch host status.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolLauncherService {
  suspend fun launchTool(request: ToolAndProjectInfo): BackendLaunchResultDto
  suspend fun launchFleet(request: ToolAndProjectInfo): FleetLaunchResult
  suspend fun shutdown(channelId: RemoteChannelId)
  suspend fun legacyStatus(channelId: RemoteChannelId): UnattendedHostStatusDto
}
