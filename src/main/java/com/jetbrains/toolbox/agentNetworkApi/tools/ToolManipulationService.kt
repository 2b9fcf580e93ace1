package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

// RPC contract for listing, installing, updating, uninstalling and inspecting tools.
@Rpc
interface ToolManipulationService {

    // Tool manipulation

    /**
     * Streams the complete list of available tools as maintained by the manager.
     *
     * @return Flow of [AvailableToolsListDto]
     */
    fun getAvailableToolsList(): Flow<AvailableToolsListDto>

    /**
     * Returns ordered list of all installed tools, starting with the tool specified by [toolId].
     * The remaining tools follow the default ordering
     *
     * @param toolId Application type to prioritize
     * @return Flow emitting ordered list of [ToolDescriptionDto] with the tool matching [toolId] first
     */
    fun getOrderedInstalledTools(toolId: ToolId? = null): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>

    /**
     * The current value of [getOrderedInstalledTools], answered once.
     */
    suspend fun getLatestOrderedInstalledTools(toolId: ToolId? = null): List<Pair<RemoteChannelId, ToolDescriptionDto>>

    /**
     * Streams how many tools are installed, of [toolId] only when it is given.
     */
    fun getInstalledToolsNumber(toolId: ToolId? = null): Flow<Int>

    /**
     * Returns a specific installed tool at [channelId] as a StateFlow.
     *
     * Emissions occur when tool's state or configuration changes.
     *
     * @param channelId Unique [ChannelId] of the tool
     * @return Flow of [ToolDescriptionDto] for the requested tool
     */
    fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?>

    /**
     * Aggregates availability metadata for [channelId].
     *
     * @param channelId the channel identifier whose tool info should be retrieved.
     */
    suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ToolId, BuildNumber>?

    /**
     * Emits the channel of each tool the remote side starts to update automatically.
     *
     * @return Flow of the [RemoteChannelId] of the updated tool
     */
    fun getAutoUpdates(): Flow<RemoteChannelId>

    /**
     * Returns map of current freshness period for each application type.
     *
     * @return Flow of a map of [ToolId] to [FreshnessPeriod]
     */
    fun getToolFreshness(): Flow<Map<ToolId, FreshnessPeriod>>

    /**
     * Installs a tool designated by ApplicationType into a new [Channel].
     *
     * @param toolId Application type identifier
     * @param stableVersionName stable version name of the tool being installed
     * @param latestBuildNumber latest build number of the tool being installed
     * @param isUnmanaged whether the tool is installed outside the remote side's management
     */
    suspend fun install(toolId: ToolId, stableVersionName: String, latestBuildNumber: BuildNumber, isUnmanaged: Boolean)

    /**
     * Checks whether installation of specified tool should proceed.
     *
     * @param toolId Application type identifier (product code)
     * @param stableVersionName stable version name of the tool being installed
     * @param latestBuildNumber latest build number of the tool being installed
     */
    suspend fun canInstall(
        toolId: ToolId,
        stableVersionName: String,
        latestBuildNumber: BuildNumber
    ): PreInstallCheckResultDto

    /**
     * Update tool at [channelId] to its latest version.
     *
     * May trigger pre-update checks (e.g., user confirmations).
     *
     * @param channelId Unique [ChannelId] of the tool to update
     */
    suspend fun update(channelId: RemoteChannelId)

    /**
     * Checks whether update of specified tool should proceed.
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto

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
    suspend fun uninstall(channelId: RemoteChannelId)

    /**
     * Cancels ongoing operations related to ones described by [ChannelId].
     * After the operation is cancelled it may still be possible to uninstall the application via [uninstall].
     *
     * @param channelId Unique [ChannelId] identifying ongoing operation.
     */
    suspend fun cancel(channelId: RemoteChannelId)

    /**
     * Checks whether uninstallation of specified tool should proceed.
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto

    /**
     * Skips update of the global [channelId] for the latest update version specified by [buildNumber].
     *
     * @param channelId Unique [ChannelId] of the tool to skip updates for
     * @param buildNumber [BuildNumber] of the update to skip
     */
    suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber)

    /**
     * Checks whether tool at [channelId] can be updated to the state which would have resulted without [skipUpdate].
     *
     * @param channelId Unique [ChannelId] of the tool
     */
    suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto

    /**
     * Updates tool at [channelId] to the state which would be achieved via update without [skipUpdate].
     *
     * @param channelId Unique [ChannelId] of the tool to update
     */
    suspend fun updateToSkipped(channelId: RemoteChannelId)

    /**
     * Checks whether downgrade of a specific client can be proceed.
     */
    suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto

    /**
     * Reverts version of client installed in [channelId] to earlier one.
     */
    suspend fun downgrade(channelId: RemoteChannelId)

    /**
     * Stops the running tool at [channelId] so that its pending update can proceed; [force] kills it.
     */
    suspend fun stopToUpdate(channelId: RemoteChannelId, force: Boolean)

    /**
     * Reveals [toolId] in the default file manager
     */
    suspend fun revealed(toolId: ToolId)

    /**
     * Explores [toolId] in the default file manager
     */
    suspend fun explored(toolId: ToolId)

    /**
     * Returns the "what's new" information for the tool at [channelId] as a StateFlow.
     */
    fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?>

    /**
     * Returns a specific [AvailableToolBuildDto] matching [toolId], [versionName] and [buildNumber].
     *
     * @param toolId the application type identifier for the tool
     * @param versionName the version name to match
     * @param buildNumber the build number to match
     * @return Flow emitting the matching [AvailableToolBuildDto]
     */
    fun getAvailableToolBuild(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): Flow<AvailableToolBuildDto?>

    /**
     * Emits the channel with the installed tool matching [toolId], [versionName] and [buildNumber] as a flow.
     *
     * @param toolId the application type identifier for the tool
     * @param versionName the version name to match
     * @param buildNumber the build number to match
     */
    fun findInstalledTool(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?>

    /**
     * Returns a flow that emits all versions for a tool matching the given [toolId].
     *
     * @param toolId the application type identifier for the tool
     * @return Flow emitting [AvailableVersions] for the tool
     */
    fun getAvailableVersions(toolId: ToolId): Flow<AvailableVersions>

    /**
     * The current value of [getAvailableVersions], answered once; null when the tool is unknown.
     */
    suspend fun getLatestAvailableVersions(toolId: ToolId): AvailableVersions?

    /**
     * Returns the [AvailableToolDescriptionDto] matching [toolId] as a flow.
     *
     * @param toolId the application type identifier to search for
     * @return Flow emitting [AvailableToolDescriptionDto] when available
     */
    fun getAvailableTool(toolId: ToolId): Flow<AvailableToolDescriptionDto?>

    /**
     * Maps a product code to the corresponding [ApplicationType] identifier.
     *
     * @param productCode the Toolbox application type (product code) identifier
     * @return the matching [ToolId], or null when no available tool has that product code
     */
    suspend fun resolveToolId(productCode: String): ToolId?
}
