/*
 * Wraps a shared ConnectionStateListener for one plugin. It pairs each plain environment id with
 * that plugin's provider id before looking up the agent state.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow

class PluginEnvironmentConnectionStateListener(
    private val pluginId: PluginId,
    private val connectionStateListener: ConnectionStateListener
) : EnvironmentConnectionStateListener {

    override fun getAgentState(environmentId: String): Flow<ConnectionState> {
        return connectionStateListener.getAgentState(
            DevEnvironmentId(
                providerId = DevEnvironmentProviderId(pluginId.value), environmentId = environmentId
            )
        )
    }
}
