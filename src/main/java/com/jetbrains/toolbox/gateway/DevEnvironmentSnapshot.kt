package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState

/**
 * Plain values copied from an environment's flows by snapshot(), in the same argument order; the
 * agent connection's services when the caller took them too.
 */
data class DevEnvironmentSnapshot(val environment: RemoteEnvironmentState,
                                  val agent: AgentState,
                                  val description: EnvironmentDescription,
                                  val name: String,
                                  val rawInterfaces: RawInterfaces? = null) {
}
