/*
 * Reacts to joining or leaving an Enterprise server by reconfiguring tools. Construction alone
 * starts a coroutine that watches the config flow and ignores its first value. On each later value
 * it logs the change, removes auto-installed tools when the config is null, and then asks the tool
 * manager to reconfigure all tools. Because collectLatest is used, a newer emission cancels any
 * handling still in progress.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseOnAuthStateChangeSetup(
    enterpriseConfigManager: EnterpriseConfigManager,
    toolManager: ToolManager,
    enterpriseToolConfigurator: EnterpriseToolConfigurator,
    enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
    coroutineScope: CoroutineScope
) {
    init {
        // The collector runs as long as the injected scope does, so cancelling that scope stops
        // all reconfiguration.
        coroutineScope.launch {
            // The first emission is dropped, so only later join or leave changes trigger
            // reconfiguration.
            enterpriseConfigManager.config
                .drop(1)
                .collectLatest { machineConfig ->
                    if (machineConfig != null) {
                        Logger.info("Starting initial configuration of all tools after joining Enterprise server ${machineConfig.machineConfig.tbeServerUrl}")
                    } else {
                        Logger.info("Starting reconfiguration of all tools after leaving Enterprise server")
                        // Auto-installed tools are removed before reconfiguring, so they do not
                        // outlive the server membership.
                        enterpriseAutoInstalledToolsCache.removeAutoInstalledTools()
                    }

                    // This step runs for both join and leave, and on leave it comes after the
                    // removal.
                    toolManager.reconfigureAll(enterpriseToolConfigurator)
                }
        }
    }
}
