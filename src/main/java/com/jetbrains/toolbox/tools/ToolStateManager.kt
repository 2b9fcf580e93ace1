package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads return a StateFlow or SharedFlow rather than a snapshot, so callers see later changes.
 * ToolRestartHelper relies on this to wait for the state change that follows stopToUpdate.
 */
interface ToolStateManager {
    /**
     *  Returns the current state of the available tools list.
     */
    suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList>

    /**
     * Returns a list of tools, along with their channel id, ordered.
     * If [toolId] is given, filters by it.
     */
    suspend fun getOrderedTools(toolId: ToolId? = null): StateFlow<List<Pair<ChannelId, ToolDescription>>>
    /**
     * Keyed by channel. ToolRestartHelper treats a null value as a tool it cannot restart and
     * returns FailedToApplyChanges.
     */
    suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?>

    /**
     * Reorders tools.
     */
    suspend fun reorderTools(from: Int, to: Int)

    suspend fun revealed(toolId: ToolId)

    suspend fun explored(toolId: ToolId)

    /**
     * Takes the same tool, version and build arguments as install.
     */
    suspend fun canInstall(toolId: ToolId, buildVersion: String, buildNumber: BuildNumber): PreInstallCheckResult

    suspend fun install(toolId: ToolId, buildVersion: String, buildNumber: BuildNumber, force: Boolean)

    suspend fun installLocalCounterpart(channelId: ChannelId)

    suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult

    /**
     * Updates the tool on the given channel.
     */
    suspend fun update(channelId: ChannelId)
    suspend fun updateAll()

    /**
     * Unlike the other checks, this one returns an UninstallResult, not a PreInstallCheckResult.
     */
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    suspend fun uninstall(channelId: ChannelId)

    suspend fun cancelInstallOrUpdate(channelId: ChannelId)

    suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)

    suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult

    suspend fun updateToSkipped(channelId: ChannelId)

    suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult

    suspend fun downgrade(channelId: ChannelId)

    suspend fun refresh(channelId: ChannelId)

    suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?>

    /**
     * @return a [SharedFlow] listening on updates to a [AvailableToolBuild].
     */
    suspend fun getAvailableToolBuild(
        toolId: ToolId,
        buildVersion: String,
        buildNumber: BuildNumber
    ): SharedFlow<AvailableToolBuild?>

    /**
     * @return a [StateFlow] listening on updates to a [ToolDescription].
     */
    suspend fun getInstalledTool(
        toolId: ToolId,
        buildVersion: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?>

    /**
     * @return a list of all available versions for a tool id
     */
    suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions>

    suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription>

    /**
     * The installed tools of the subscription [subscriptionId], updated as tools are installed or removed.
     */
    suspend fun subscriptionOverview(subscriptionId: SubscriptionId): Flow<List<ToolItem>>

    /**
     * Stops an application.
     */
    suspend fun stopToUpdate(channelId: ChannelId, failedToStop: Boolean)
}
