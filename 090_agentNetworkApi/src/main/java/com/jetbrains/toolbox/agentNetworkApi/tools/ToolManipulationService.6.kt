package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlin.Pair
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.createServiceScope

/**
 * Every member is suspend, so it can only be called from a coroutine or another suspend function.
 * Results that can change after the call are returned as StateFlow, which always holds a current
 * value.
 */
@Rpc
interface ToolManipulationService {
    /**
     * Resolves internal tool id for related product code
     */
    suspend fun resolveToolId(productCode: String): ApplicationType?

    /**
     * Get available tool descriptions for the specified toolId
     */
    suspend fun getAvailableTool(toolId: String): StateFlow<AvailableToolDescriptionDto>

    /**
     * Get available versions for the specified toolId
     */
    suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions>

    /**
     * Find installed tool for the specified version and build number
     */
    suspend fun findInstalledTool(toolId: String, versionName: String, buildNumber: String): StateFlow<Pair<RemoteChannelId, ToolDescriptionDto>?>

    /**
     * Gets the available build for the specified version and build number
     */
    suspend fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String): StateFlow<AvailableToolBuildDto>

    /**
     * Gets changelog for the specified channel
     */
    suspend fun getWhatsNew(channelId: String): StateFlow<WhatsNewDto>

    /**
     * Marks specified tool as explored
     */
    suspend fun explored(toolId: String)

    // RPC stub: each suspending call creates a service scope and runs the call's block inside it.
    class `$rpcServiceStub` : ToolManipulationService {
        // The block is built from the arguments first and only then run. createServiceScope() is
        // called anew on every call, so each call runs in its own scope and none is reused across
        // calls.
        override suspend fun resolveToolId(productCode: String): ApplicationType? =
            resolveToolIdBlock(productCode).let {
                withContext(createServiceScope(), it)
            }

        override suspend fun getAvailableTool(toolId: String): StateFlow<AvailableToolDescriptionDto> =
            availableToolBlock(toolId).let {
                withContext(createServiceScope(), it)
            }

        override suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions> =
            availableVersionsBlock(toolId).let {
                withContext(createServiceScope(), it)
            }

        // The flow's value type is nullable, so collectors must handle null as well as a
        // channel/description pair.
        override suspend fun findInstalledTool(toolId: String, versionName: String, buildNumber: String): StateFlow<Pair<RemoteChannelId, ToolDescriptionDto>?> =
            installedToolBlock(toolId, versionName, buildNumber).let {
                withContext(createServiceScope(), it)
            }

        override suspend fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String): StateFlow<AvailableToolBuildDto> =
            availableToolBuildBlock(toolId, versionName, buildNumber).let {
                withContext(createServiceScope(), it)
            }

        override suspend fun getWhatsNew(channelId: String): StateFlow<WhatsNewDto> =
            whatsNewBlock(channelId).let {
                withContext(createServiceScope(), it)
            }

        // Unlike the others, this body is a block, so whatever withContext returns is dropped and
        // the call yields Unit.
        override suspend fun explored(toolId: String) {
            exploredBlock(toolId).let {
                withContext(createServiceScope(), it)
            }
        }
    }
}
