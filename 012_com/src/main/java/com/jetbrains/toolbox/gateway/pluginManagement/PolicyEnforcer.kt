/*
 * Collects prevention policies from a flow and applies each one to the installed plugins.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import kotlinx.coroutines.flow.FlowCollector

/**
 * Enforces each emitted prevention policy on the currently installed plugins.
 */
internal class PolicyEnforcer(
    private val pluginManager: PluginManagerImpl
) : FlowCollector<PluginPreventionPolicy> {

    override suspend fun emit(value: PluginPreventionPolicy) {
        // Reads installedPlugins.value on every emit, so each policy meets the current set.
        pluginManager.enforcePreventionPolicy(
            value,
            pluginManager.installedPlugins.value
        )
    }
}
