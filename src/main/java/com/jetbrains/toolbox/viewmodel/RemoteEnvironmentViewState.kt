/*
 * Holds what the UI shows for one remote environment: name, icon, environment and agent states,
 * description and colors. It also carries flows for bandwidth usage and available actions. As a
 * data class, its equality and copy cover every constructor property, including the private
 * provider id.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

public data class RemoteEnvironmentViewState(
    val id: DevEnvironmentId,
    private val devEnvironmentProviderId: DevEnvironmentProviderId,
    val name: String,
    val icon: Image?,
    val environmentState: RemoteEnvironmentState,
    val bandwidthUsage: Flow<RemoteEnvironmentBandwidthUsageViewState?>,
    val agentState: AgentState,
    val description: EnvironmentDescription,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val secondaryInformation: String? = null,
    val lowResourcesWarning: LowResourceWarning? = null,
    val islandColors: ThemeColor,
){
    /**
     * Set once per instance from the two state fields, so copy recomputes it. It is true if either
     * state is Error: an agent in Error marks the environment as errored whatever its environment
     * state.
     */
    val inErrorState = environmentState == StandardRemoteEnvironmentState.Error || agentState == StandardAgentState.Error
}
