package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * A class for subscribing to the lifecycle status of the Toolbox Agent.
 *
 * @param devEnvironmentManager the manager used to look up environments.
 */
class ConnectionStateListener(private val devEnvironmentManager: DevEnvironmentManager) {

    /**
     * Returns a flow of [ConnectionState] values corresponding to the agent's lifecycle status on a given environment.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getAgentState(environmentId: DevEnvironmentId): Flow<ConnectionState> {
        // flatMapLatest cancels the inner collection whenever the environment state emits again,
        // so only the newest environment's agent states are forwarded.
        return devEnvironmentManager.environmentState(environmentId).flatMapLatest { environment ->
            flow {
                if (environment != null) {
                    environment.agentState.collect { emit(it.toConnectionState()) }
                } else {
                    // The environment is not known yet: wait until it appears
                    val env = devEnvironmentManager.environmentState(environmentId).filterNotNull().first()
                    // A later emission of the outer flow still cancels this branch and restarts
                    // the lookup.
                    env.agentState.collect { emit(it.toConnectionState()) }
                }
            }
        }
    }

    /** No agent counts as disconnected; an agent waiting for the user's details is still connecting. */
    private fun AgentState.toConnectionState(): ConnectionState = when (this) {
        StandardAgentState.NoAgent, StandardAgentState.Disconnected -> ConnectionState.Disconnected
        StandardAgentState.Connected -> ConnectionState.Connected
        StandardAgentState.Error -> ConnectionState.Error
        else -> ConnectionState.Connecting
    }
}
