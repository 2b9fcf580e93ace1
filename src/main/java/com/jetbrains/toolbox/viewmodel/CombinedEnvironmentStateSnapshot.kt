/*
 * Builds a DevEnvironmentSnapshot from the state, agent, description and name and pairs it with
 * the optional raw interfaces, the same pair shape that combinedEnvironmentStateFlatMapLatest
 * takes as input.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.states.AgentState

internal fun combinedEnvironmentStateSnapshot(
  state: RemoteEnvironmentState,
  agent: AgentState,
  description: EnvironmentDescription,
  name: String,
  rawInterfaces: RawInterfaces?,
): Pair<DevEnvironmentSnapshot, RawInterfaces?> {
  return DevEnvironmentSnapshot(state, agent, description, name) to rawInterfaces
}
