/*
 * Bundles what one environment card shows: identity, icon, lifecycle and agent states,
 * description, colors, and live flows for bandwidth usage and available actions. The error and
 * connection flags are computed once from the two plain state fields at construction, so a changed
 * state needs a new instance, for example via copy.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

data class RemoteEnvironmentViewState(
    val id: DevEnvironmentId,
    private val devEnvironmentProviderId: DevEnvironmentProviderId,
    val name: String,
    val icon: ImageData?,
    val environmentState: RemoteEnvironmentState,
    val bandwidthUsage: Flow<RemoteEnvironmentBandwidthUsageViewState>,
    val agentState: AgentState,
    val description: EnvironmentDescription,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val secondaryInformation: String? = null,
    val islandColors: ThemeColor
) {
    /**
     * True when either the environment or its agent equals the standard Error value; any other
     * state, including custom implementations, counts as no error.
     */
    val inErrorState = environmentState == StandardRemoteEnvironmentState.Error
            || agentState == StandardAgentState.Error

    private val isConnected = agentState == StandardAgentState.Connected
}
