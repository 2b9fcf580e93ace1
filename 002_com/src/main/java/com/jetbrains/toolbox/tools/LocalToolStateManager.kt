/*
 * Gives the UI a view of tools as StateFlows built from the tool manager, the settings and
 * storage, and passes install, update and uninstall actions through to the tool manager. The
 * ordered list is built once per instance and shared by the ordered and single-tool queries.
 * Reordering rewrites the stored installed ordering in the settings. Reveal, explore and install
 * record a per-tool freshness state in storage, keyed by application type, together with the
 * tool's launch date.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

class LocalToolStateManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val clock: Clock,
) : ToolStateManager {

    /**
     * Each channel state is turned into a ToolDescription using the injected clock, so every
     * subscriber sees the same converted list.
     */
    private val orderedTools: StateFlow<List<Pair<ChannelId, ToolDescription>>> =
        toolManager.getOrderedTools(settingsManager)
            .mapState { list ->
                list.map { (channelId, channelState) ->
                    channelId to channelState.toToolDescription(clock)
                }
            }

    override suspend fun getAvailableTools(): StateFlow<AvailableTools> {
        return availableTools
    }

    override suspend fun getOrderedTools(): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        return orderedTools
    }

    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
        // Each call builds a new derived flow, which emits null while the channel is not in the
        // ordered list.
        return orderedTools.mapState {
            it.firstOrNull { (id, _) ->
                id == channelId
            }?.second
        }
    }

    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        // An index of -1, or equal indices, leaves the settings untouched.
        if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return

        // The list is rebuilt inside the update so the indices refer to what the user sees: the
        // stored order first, then model tools missing from it, without hidden tools unless
        // showHiddenTools is set.
        settingsManager.updateSettings { settings ->

            val toolsMap = toolManager.model.value
            val toolIds = toolsMap.keys

            // toSet keeps the stored order. Stored ids that are no longer in the model are dropped
            // by the filter below.
            val installedTools = settings.ordering.installed.toSet()

            // Reorder the installed toolIds by the order in settings
            // Notice this filter is expecting that settings.ordering.installed is keeps updated itself
            val installed = installedTools.filter { it in toolIds }

            // notInstalled tools are tools which are known to the model but not yet in the stored ordering
            val notInstalled = toolIds.filterNot { it in installedTools }
            // Example: stored [B, A, X] and model keys {A, B, C} give installed [B, A],
            // notInstalled [C], so the list is [B, A, C].
            val sortedToolIds = installed + notInstalled

            val finalIds = if (settings.internal.showHiddenTools) {
                sortedToolIds
            } else {
                // A tool with no entry in the model is kept, and only a present tool marked hidden
                // is removed.
                sortedToolIds.filter { id ->
                    val tool = toolsMap[id]?.tool
                    // filter out tools which are not visible
                    tool == null || !tool.hidden
                }
            }

            // The moved list replaces the stored installed ordering, so ids filtered out above are
            // not written back. distinct keeps each id only once.
            val updatedList = finalIds.move(fromIndex, toIndex)
            settings.copy(
                ordering = settings.ordering.copy(installed = updatedList.distinct())
            )
        }
    }

    /**
     * Projects the storage state onto its per-application freshness map.
     */
    override suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> =
        storageManager.storage.mapState {
            it.toolFreshness
        }

    override suspend fun revealed(toolId: ApplicationType) {
        // The launch date is null when the tool is not among the available tools, and it is passed
        // on as null.
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Revealed)
    }

    override suspend fun explored(toolId: ApplicationType) {
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Explored)
    }

    override suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: String) {
        // An unknown tool, version or build returns without installing or recording freshness.
        val build = availableTools.value.get(toolId, versionName, buildNumber) ?: return

        toolManager.install(build)
        // Freshness is set to Installed only after the tool manager's install call returns.
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Installed)
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
    }

    /**
     * From here on, each operation is handed straight to the tool manager for the given channel,
     * with no extra state kept here.
     */
    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: String) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId = channelId)
    }
}
