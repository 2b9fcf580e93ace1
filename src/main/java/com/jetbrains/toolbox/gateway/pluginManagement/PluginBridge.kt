/*
 * Keeps plugin database entities in step with the dev-environment providers and the prevention
 * policy. A coroutine in the given scope combines the provider flow with the policy flow. On every
 * combined value it opens one change block that creates missing entities, updates the allowed flag
 * on existing ones, and deletes entities whose provider is gone. The local provider is skipped
 * when creating.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.platform.plugins.PluginEntity
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicyProvider
import com.jetbrains.toolbox.platform.plugins.preventsAll
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Synchronizes [PluginEntity] database entries with the current set of [DevEnvironmentProvider]s.
 *
 * Each entry is marked as allowed by external policy unless the current policy prevents
 * all remote development plugins.
 */
internal class PluginBridge(
    private val environmentManager: DevEnvironmentManager,
    scope: CoroutineScope,
    policyProvider: PluginPreventionPolicyProvider,
) {
    init {
        // This listens to providers changing, but also to the policy changing.
        scope.launch {
            Logger.debug("PluginBridge: Starting to observe providers")
            // combine emits once both flows have a value and again whenever either changes, so a
            // policy change alone re-runs the whole sync.
            environmentManager.providers.combine(policyProvider.policy) { providers, policy ->
                providers to policy
            }.collect { (providers, policy) ->
                val allowedByPolicy = !policy.preventsAll(PluginKind.RemoteDevelopment)
                Logger.debug("PluginBridge: ${providers.size} providers, allowedByExternalPolicy=$allowedByPolicy")
                // All creates, updates and deletes for one emission happen inside a single change
                // block.
                change {
                    // The local provider is the program's own, not a plugin's.
                    for (provider in providers.filter { it.id != DevEnvironmentProviderId.local }) {
                        // Entities are looked up by the provider id's string id.
                        val existingEntry = PluginEntity.find(provider.id.id)
                        if (existingEntry == null) {
                            Logger.debug("PluginBridge: Creating PluginEntity for ${provider.id}")
                            val newPluginEntity = PluginEntity.create(
                                provider.id.id,
                                allowedByPolicy
                            )
                            // Each new entity gets a provider link at once; the deletion loop
                            // below reaches entities only through these links.
                            PluginDevEnvironmentProviderEntity.create(newPluginEntity, provider)
                        } else if (existingEntry.allowedByExternalPolicy != allowedByPolicy) {
                            Logger.debug("PluginBridge: Setting allowedByExternalPolicy=$allowedByPolicy for ${provider.id}")
                            // Writing only when the flag differs leaves entities that already
                            // match untouched.
                            existingEntry.setAllowedByExternalPolicy(allowedByPolicy)
                        }
                    }
                    // Delete outdated entities
                    for (providerLink in PluginDevEnvironmentProviderEntity.all()) {
                        // Membership is checked against the full provider list, so a link stays
                        // while its provider is still emitted.
                        if (providerLink.provider !in providers) {
                            Logger.debug("PluginBridge: Deleting PluginEntity for ${providerLink.plugin.pluginId}")
                            // Deletes the plugin entity the link points to.
                            delete(providerLink.plugin)
                        }
                    }
                }
            }
        }
    }
}
