/*
 * Declares a remote service whose suspending calls read the auto-update setting, check whether a
 * tool was explored, look up an installed build, and downgrade a remote channel.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.annotations.Rpc

/**
 * The kotlinx.rpc annotation lets the library generate the client and server plumbing for this
 * interface.
 */
@Rpc
interface ToolManipulationService {

  suspend fun getAutoUpdates(): Boolean

  suspend fun explored(toolId: ApplicationType): Boolean

  suspend fun findInstalledTool(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): LocalApplicationWithIcon?

  suspend fun downgrade(channelId: RemoteChannelId): PackagedApplication?

}
