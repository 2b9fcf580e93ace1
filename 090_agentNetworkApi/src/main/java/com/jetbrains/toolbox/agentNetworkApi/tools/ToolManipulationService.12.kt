/*
 * Declares a kotlinx.rpc service whose suspend calls resolve a product code to a tool, install a
 * tool version and fetch what's-new entries for a channel.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolManipulationService {

    suspend fun resolveToolId(productCode: String) : ToolId

    /**
     * Takes an ApplicationType, not the ToolId that resolveToolId returns, plus both a version
     * name and a build number.
     */
    suspend fun install(toolId: ApplicationType, stableVersionName: String, latestBuildNumber: BuildNumber)

    suspend fun getWhatsNew(channelId: RemoteChannelId) : WhatsNewEntries

}
