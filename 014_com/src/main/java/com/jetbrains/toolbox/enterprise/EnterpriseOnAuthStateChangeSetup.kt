/*
 * Clears enterprise-specific state from tools and app components, with three coroutines launched
 * at construction that run independently of one another. The first refreshes applications on auth
 * changes. The second watches config changes and, per its log messages, runs cleanup after leaving
 * the Enterprise server. The third syncs enterprise account storage. reconfigureTools, which is
 * also internal, scans a snapshot of the tool model and either strips enterprise extensions or
 * schedules a clearing reconfiguration.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The constructor has side effects: building an instance starts all three coroutines in the given
 * scope, and they live as long as that scope.
 */
class EnterpriseOnAuthStateChangeSetup(
    applicationsRefresher: ApplicationsRefresher,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    internal val toolManager: ToolManager,
    private val enterpriseToolConfigurator: ToolReconfigurator,
    enterpriseCaches: List<EnterpriseCacheManager<*>>,
    enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
    storageManager: StorageManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            applicationsRefreshOnAuthChange(applicationsRefresher, enterpriseConfigManager, enterpriseAccountProvider, this@EnterpriseOnAuthStateChangeSetup)
        }

        coroutineScope.launch {
            // Without the drop, the config value present at subscription would trigger the full
            // cleanup on every startup.
            val filteredFlow = enterpriseConfigManager.config
                // Skip the initial config emission
                .drop(1)
                .configChangesFilter()

            // Clean up enterprise state after leaving the Enterprise server
            filteredFlow.collectLatest {
                // collectLatest cancels an unfinished cleanup at its next suspension point when a
                // newer value arrives. Passing true lets pending channel configurations be
                // cancelled before clearing.
                reconfigureTools(true)

                Logger.info("Resetting license limit status after leaving Enterprise server")
                enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(false)

                Logger.info("Hiding version restriction dialog after leaving Enterprise server")
                toolboxVersionUpdateDialogPresenter.hideDialog()

                Logger.info("Removing TBE caches after leaving Enterprise server")
                enterpriseCaches.forEach { it.reset() }

                Logger.info("Removing TBE plugins subscriptions after leaving Enterprise server")
                // Model entries that don't convert to a tool instance are skipped, so only
                // installed tool instances lose their plugin subscriptions.
                toolManager.model.value.values.mapNotNull { it.toToolInstanceOrNull() }.forEach {
                    enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(it)
                }
            }
        }

        coroutineScope.launch {
            syncEnterpriseAccountStorage(enterpriseAccountProvider, enterpriseConfigManager, storageManager)
        }
    }

    /**
     * The candidate list is built once from model.value, so later edits made through
     * changeToolInstance inside the loop don't change which tools are visited. A tool qualifies if
     * either its channel or its tool carries an enterprise extension.
     */
    internal fun reconfigureTools(shouldCancelPendingConfiguration: Boolean) {
        val toolsToClearExtensionsOrReconfigure = toolManager.model.value
            .mapNotNull { (key, state) -> state.toToolInstanceOrNull()?.let { toolInstance -> key to toolInstance } }
            .filter { (_, toolInstance) ->
                toolInstance.channel.enterprise != null || toolInstance.tool.enterpriseExtension != null
            }

        toolsToClearExtensionsOrReconfigure.forEach { (key, toolInstance) ->
            val toolVersion = displayNameWithVersion(toolInstance.channel, toolInstance.tool)

            // Only a tool extension with a non-null notification is removed. An enterprise tool
            // extension whose notification is null stays in place.
            if (toolInstance.tool.enterpriseExtension?.notification != null) {
                Logger.info("Removing EnterpriseToolExtension extension for $toolVersion")

                toolManager.changeToolInstance(key) {
                    it.copy(tool = it.tool.copy(extensions = it.tool.extensions.filter { it !is EnterpriseToolExtension }))
                }
            }

            val enterpriseChannelExtension = toolInstance.channel.enterprise
            if (enterpriseChannelExtension != null) {
                // An empty channel extension has applied nothing, so it is just dropped. A
                // non-empty one needs a closed reconfiguration to undo its settings.
                if (enterpriseChannelExtension.isEmpty()) {
                    Logger.info("Removing EnterpriseChannelExtension extension for $toolVersion")

                    toolManager.changeChannelSettings(key) {
                        it.copy(extensions = it.extensions.filter { it !is EnterpriseChannelExtension })
                    }
                } else {
                    // Cancellation happens only when the flag is set and the channel is in
                    // ConfigurationPending. Any other state, or a missing state, goes straight to
                    // reconfigureClosed.
                    if (shouldCancelPendingConfiguration && toolManager.channelState[key]?.value is ChannelState.ConfigurationPending) {
                        Logger.info("Cancelling pending configuration for $toolVersion")
                        toolManager.cancel(key)
                    }

                    Logger.info("Scheduling enterprise settings cleaning for $toolVersion")
                    // A fresh Clearing terminator is created for each tool.
                    val enterpriseToolTerminator = enterpriseToolTerminatorFactory.createToolTerminator(EnterpriseToolUpdates.Clearing)
                    toolManager.reconfigureClosed(key, enterpriseToolTerminator, enterpriseToolConfigurator)
                }
            }
        }
    }

    /**
     * Null collections count as empty, and the first non-empty one returns false. For example,
     * null VM options, an empty disabled list, null not-disabled plugins and no installed plugins
     * give true.
     */
    private fun EnterpriseChannelExtension.isEmpty(): Boolean {
        val enterpriseVmOptions = enterpriseVmOptions
        if (enterpriseVmOptions != null && !enterpriseVmOptions.isEmpty()) return false

        val enterpriseDisabledPlugins = enterpriseDisabledPlugins
        if (enterpriseDisabledPlugins != null && !enterpriseDisabledPlugins.isEmpty()) return false

        val enterpriseNotDisabledPlugins = enterpriseNotDisabledPlugins
        if (enterpriseNotDisabledPlugins != null && !enterpriseNotDisabledPlugins.isEmpty()) return false

        return enterpriseInstalledPlugins.isEmpty()
    }
}
