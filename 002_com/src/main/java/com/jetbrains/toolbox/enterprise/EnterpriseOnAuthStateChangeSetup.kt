package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * [EnterpriseOnAuthStateChangeSetup] listens for the Enterprise config of [enterpriseConfigManager] becoming unset and runs necessary cleanup
 * @param enterpriseConfigManager - the [EnterpriseConfigManager] that provides the current Enterprise server config
 * @param toolManager - the [ToolManager] that is responsible for managing the tools
 * @param enterpriseToolConfigurator - the [ToolReconfigurator] that is responsible for configuring the tools
 * @param enterpriseAutoInstalledToolsCache - the [EnterpriseAutoInstalledToolsCache] that is responsible for caching the auto-installed tools
 * @param enterprisePluginSubscriptionsCleaner - the [EnterprisePluginSubscriptionsCleaner] that is responsible for cleaning the tool plugins subscriptions
 * @param coroutineScope - the [CoroutineScope] that is used to launch coroutines
 */
class EnterpriseOnAuthStateChangeSetup(
    enterpriseConfigManager: EnterpriseConfigManager,
    toolManager: ToolManager,
    enterpriseToolConfigurator: ToolReconfigurator,
    enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
    enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    coroutineScope: CoroutineScope,
) {
    init {
        // Listening begins at construction and lasts as long as coroutineScope. The value current
        // at that moment is skipped, even if it is already null.
        coroutineScope.launch {
            // drop(1) is needed to skip the initial value of the state flow;
            // a null config means the Enterprise server was left
            enterpriseConfigManager.solidConfig.drop(1).filter { it == null }.collectLatest {
                // collectLatest cancels an unfinished cleanup when a newer null value arrives, and
                // restarts it from the first step.
                Logger.info("Starting reconfiguration of all tools after leaving Enterprise server")
                // The steps run in sequence. An exception in any step skips the remaining steps
                // and ends the collection, so later departures are not handled.
                toolManager.reconfigureAll(enterpriseToolConfigurator)
                Logger.info("Removing TBE auto installed tools cache after leaving Enterprise server")
                enterpriseAutoInstalledToolsCache.removeAutoInstalledTools()
                Logger.info("Removing TBE plugins subscriptions after leaving Enterprise server")
                // Acts on the model as it is now. Entries without a tool instance are skipped.
                toolManager.model.value.values.mapNotNull { it.toToolInstanceOrNull() }.forEach { instance ->
                    enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(instance)
                }
            }
        }
    }
}
