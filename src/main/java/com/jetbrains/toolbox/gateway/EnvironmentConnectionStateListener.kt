package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow

/**
 * Counterpart of ConnectionStateListener.getAgentState that takes the environment id as a plain
 * String.
 */
interface EnvironmentConnectionStateListener {
    /**
     * Returns a flow of [ConnectionState] values corresponding to the agent's lifecycle status on a given environment.
     */
    fun getAgentState(environmentId: String): Flow<ConnectionState>
}
