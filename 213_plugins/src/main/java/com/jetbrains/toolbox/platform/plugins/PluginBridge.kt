/*
 * Keeps PluginEntity records in step with the providers from DevEnvironmentManager and with the
 * gateway flag. Construction launches a coroutine in the given scope. For each new pairing of
 * provider list and flag, that coroutine runs one change block that creates missing entities,
 * syncs allowedByExternalPolicy and deletes entities whose provider is gone.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class PluginBridge(
    private val environmentManager: DevEnvironmentManager,
    gatewayEnabled: Flow<Boolean>,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            Logger.debug("PluginBridge: Starting to observe providers")
            // combine emits only after both flows have emitted once, then again whenever either
            // changes, always pairing their latest values.
            environmentManager.providers.combine(gatewayEnabled) { providers, enabled -> providers to enabled }.collect { (providers, enabled) ->
                Logger.debug("PluginBridge: ${providers.size} providers, gateway enabled=$enabled")
                change {
                    for (provider in providers) {
                        val existing = PluginEntity.find(provider)
                        if (existing == null) {
                            Logger.debug("PluginBridge: Creating PluginEntity for ${provider.id}")
                            PluginEntity.create(provider, enabled)
                        } else if (existing.allowedByExternalPolicy != enabled) {
                            Logger.debug("PluginBridge: Setting allowedByExternalPolicy=$enabled for ${provider.id}")
                            existing.allowedByExternalPolicy = enabled
                        }
                    }
                    // Remove entities whose provider is no longer present
                    for (entity in PluginEntity.all()) {
                        // The check compares against the latest provider list, so this removal
                        // shares a change block with the creations above.
                        if (entity.provider !in providers) {
                            Logger.debug("PluginBridge: Deleting PluginEntity for ${entity.pluginId}")
                            entity.delete()
                        }
                    }
                }
            }
        }
    }
}
