package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.RemoteEnvironmentState

/**
 * Plain values copied from an environment's flows by snapshot(), in the same argument order.
 */
data class DevEnvironmentSnapshot(val environment: RemoteEnvironmentState,
                                  val agent: AgentState,
                                  val description: EnvironmentDescription,
                                  val name: String) {
}
