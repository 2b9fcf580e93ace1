package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.annotations.Rpc

// RPC contract for listing, installing, updating, uninstalling and inspecting tools.
@Rpc
interface ToolManipulationService {

    // Tool manipulation

    /**
     * Streams the complete list of available tools as maintained by the manager.
     *
     * @return StateFlow of [AvailableToolsListDto]
     */
    suspend fun getAvailableToolsList(): StateFlow<AvailableToolsListDto>

    /**
     * Returns ordered list of all installed tools, starting with the tool specified by [toolId].
     * The remaining tools follow the default ordering
     *
     * @param toolId Application type to prioritize
     * @return StateFlow emitting ordered list of [ToolDescriptionDto] with the tool matching [toolId] first
     */
    suspend fun getOrderedInstalledTools(toolId: String?): StateFlow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>

    /**
     * Returns a specific installed tool at [channelId] as a StateFlow.
     *
     * Emissions occur when tool's state or configuration changes.
     *
     * @param channelId Unique [ChannelId] of the tool
     * @return StateFlow of [ToolDescriptionDto] for the requested tool
     */
    suspend fun getInstalledTool(channelId: String): StateFlow<ToolDescriptionDto?>

    /**
     * Aggregates availability metadata for [channelId].
     *
     * @param channelId the channel identifier whose tool info should be retrieved.
     */
    suspend fun getToolInfo(channelId: String): Pair<ApplicationType, BuildNumber>?

    /**
     * Emits auto update configuration changes as a Flow.
     *
     * @return Flow of [AutoUpdateDto] with current auto-update preference
     */
    suspend fun getAutoUpdates(): Flow<AutoUpdateDto>

    /**
     * Returns map of current freshness period for each application type.
     *
     * @return StateFlow of a map of [ApplicationType] to [FreshnessPeriodDto]
     */
    suspend fun getToolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriodDto>>

    /**
     * Installs a tool designated by ApplicationType into a new [Channel].
     *
     * @param toolId Application type identifier
     * @param stableVersionName stable version name of the tool being installed
     * @param latestBuildNumber latest build number of the tool being installed
     */
    suspend fun install(toolId: String, stableVersionName: String, latestBuildNumber: String)

    /**
     * Checks whether installation of specified tool should proceed.
     *
     * @param toolId Application type identifier (product code)
     * @param stableVersionName stable version name of the tool being installed
     * @param latestBuildNumber latest build number of the tool being installed
     */
    suspend fun canInstall(
        toolId: String,
        stableVersionName: String,
        latestBuildNumber: String
    ): PreInstallCheckResultDto

    /**
     * Update tool at [channelId] to its latest version.
     *
     * May trigger pre-update checks (e.g., user confirmations).
     *
     * @param channelId Unique [ChannelId] of the tool to update
     */
    suspend fun update(channelId: String)

    /**
     * Checks whether update of specified tool should proceed.
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUpdate(channelId: String): PreInstallCheckResultDto

    /**
     * Updates all installed tools.
     */
    suspend fun updateAll()

    /**
     * Uninstalls the tool at [channelId].
     *
     * May trigger pre-uninstall checks (e.g., user confirmations).
     *
     * @param channelId Unique [ChannelId] of the tool to uninstall
     */
    suspend fun uninstall(channelId: String)

    /**
     * Cancels ongoing operations related to ones described by [ChannelId].
     * After the operation is cancelled it may still be possible to uninstall the application via [uninstall].
     *
     * @param channelId Unique [ChannelId] identifying ongoing operation.
     */
    suspend fun cancel(channelId: String)

    /**
     * Checks whether uninstallation of specified tool should proceed.
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUninstall(channelId: String): UninstallResultDto

    /**
     * Skips update of the global [channelId] for the latest update version specified by [buildNumber].
     *
     * @param channelId Unique [ChannelId] of the tool to skip updates for
     * @param buildNumber [BuildNumber] of the update to skip
     */
    suspend fun skipUpdate(channelId: String, buildNumber: String)

    /**
     * Checks whether tool at [channelId] can be updated to the state which would have resulted without [skipUpdate].
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUpdateToSkipped(channelId: String): PreInstallCheckResultDto

    /**
     * Updates tool at [channelId] to the state which would be achieved via update without [skipUpdate].
     *
     * @param channelId Unique [ChannelId] of the tool to update
     */
    suspend fun updateToSkipped(channelId: String)

    /**
     * Checks whether downgrade of a specific client can be proceed.
     */
    suspend fun canDowngrade(channelId: String): PreInstallCheckResultDto

    /**
     * Reverts version of client installed in [channelId] to earlier one.
     */
    suspend fun downgrade(channelId: String)

    /**
     * Reveals [toolId] in the default file manager
     */
    suspend fun revealed(toolId: String)

    /**
     * Explores [toolId] in the default file manager
     */
    suspend fun explored(toolId: String)

    /**
     * Returns the "what's new" information for the tool at [channelId] as a StateFlow.
     */
    suspend fun getWhatsNew(channelId: String): StateFlow<WhatsNewDto?>

    /**
     * Returns a specific [AvailableToolBuildDto] matching [toolId], [versionName] and [buildNumber].
     *
     * @param toolId the application type identifier for the tool
     * @param versionName the version name to match
     * @param buildNumber the build number to match
     * @return StateFlow emitting the matching [AvailableToolBuildDto]
     */
    suspend fun getAvailableToolBuild(
        toolId: String,
        versionName: String,
        buildNumber: String
    ): StateFlow<AvailableToolBuildDto?>

    /**
     * Emits the channel with the installed tool matching [toolId], [versionName] and [buildNumber] as a flow.
     *
     * @param toolId the application type identifier for the tool
     * @param versionName the version name to match
     * @param buildNumber the build number to match
     */
    suspend fun findInstalledTool(
        toolId: String,
        versionName: String,
        buildNumber: String
    ): StateFlow<Pair<RemoteChannelId, ToolDescriptionDto>?>

    /**
     * Returns a flow that emits all versions for a tool matching the given [toolId].
     *
     * @param toolId the application type identifier for the tool
     * @return StateFlow emitting [AvailableVersions] for the tool
     */
    suspend fun getAvailableVersions(toolId: String): StateFlow<AvailableVersions?>

    /**
     * Returns the [AvailableToolDescriptionDto] matching [toolId] as a flow.
     *
     * @param toolId the application type identifier to search for
     * @return StateFlow emitting [AvailableToolDescriptionDto] when available
     */
    suspend fun getAvailableTool(toolId: String): StateFlow<AvailableToolDescriptionDto?>

    /**
     * Maps a product code to the corresponding [ApplicationType] identifier.
     *
     * @param productCode the Toolbox application type (product code) identifier
     * @return the matching [ApplicationType]
     */
    suspend fun resolveToolId(productCode: String): ApplicationType
}
