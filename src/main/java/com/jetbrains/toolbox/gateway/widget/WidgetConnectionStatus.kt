/*
 * Maps an environment's state and its agent's state onto one WidgetConnectionStatus for widgets.
 * widgetConnectionStatus first decides whose state to show: the agent's when the environment is
 * reachable and either does not claim priority or the agent is connecting, connected or in error,
 * and the environment's own state otherwise. Each standard state then maps to a status, several
 * sharing one, and custom environment states collapse to Custom.
 */
package com.jetbrains.toolbox.gateway.widget

import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState

/**
 * Environment-state vocabulary used by widget integrations.
 */
enum class WidgetConnectionStatus {
    Active,
    Connecting,
    Hibernating,
    Hibernated,
    Stopped,
    Unhealthy,
    Unreachable,
    Error,
    Deleting,
    Deleted,
    NoAgent,
    Custom,
}

/**
 * These agent states still show when the environment claims priority, so with NoAgent or
 * Disconnected the environment's state is shown instead.
 */
private val priorityAllowedAgentStates = setOf(StandardAgentState.Connecting, StandardAgentState.Connected, StandardAgentState.Error)

// A reachable environment shows its agent state, unless the environment state has priority and the agent state is not one of the allowed ones.
fun widgetConnectionStatus(envState: RemoteEnvironmentState, agentState: AgentState) = when {
    // Example: a reachable environment with isPriorityShow set and a Disconnected agent fails this
    // test, so an Active environment yields Active, while an unreachable environment always takes
    // the second branch whatever the agent state.
    envState.isReachable && (!envState.isPriorityShow || agentState in priorityAllowedAgentStates) -> when (agentState) {
        is StandardAgentState -> when (agentState) {
            StandardAgentState.NoAgent -> WidgetConnectionStatus.NoAgent
            StandardAgentState.Disconnected -> WidgetConnectionStatus.Stopped
            StandardAgentState.Connecting -> WidgetConnectionStatus.Connecting
            StandardAgentState.Connected -> WidgetConnectionStatus.Active
            StandardAgentState.Error -> WidgetConnectionStatus.Error
        }

        else -> {
            // Only StandardAgentState values are mapped here, so any other AgentState reaching
            // this branch makes the call throw.
            throw NoWhenBranchMatchedException()
        }
    }

    else -> when (envState) {
        is CustomRemoteEnvironmentState, is CustomRemoteEnvironmentStateV2 -> WidgetConnectionStatus.Custom
        is StandardRemoteEnvironmentState -> when (envState) {
            StandardRemoteEnvironmentState.Active -> WidgetConnectionStatus.Active
            StandardRemoteEnvironmentState.Unhealthy -> WidgetConnectionStatus.Unhealthy
            StandardRemoteEnvironmentState.Error -> WidgetConnectionStatus.Error
            StandardRemoteEnvironmentState.Unreachable -> WidgetConnectionStatus.Unreachable
            StandardRemoteEnvironmentState.Hibernated -> WidgetConnectionStatus.Hibernated
            // Restarting, Initializing, Activating, Created and PreparingTool all show as
            // Connecting.
            StandardRemoteEnvironmentState.Restarting -> WidgetConnectionStatus.Connecting
            StandardRemoteEnvironmentState.Initializing -> WidgetConnectionStatus.Connecting
            StandardRemoteEnvironmentState.Activating -> WidgetConnectionStatus.Connecting
            StandardRemoteEnvironmentState.Hibernating -> WidgetConnectionStatus.Hibernating
            StandardRemoteEnvironmentState.Deleting -> WidgetConnectionStatus.Deleting
            StandardRemoteEnvironmentState.Deleted -> WidgetConnectionStatus.Deleted
            // Failed and FailedToStart both collapse to the generic Error status.
            StandardRemoteEnvironmentState.Failed -> WidgetConnectionStatus.Error
            StandardRemoteEnvironmentState.FailedToStart -> WidgetConnectionStatus.Error
            StandardRemoteEnvironmentState.Created -> WidgetConnectionStatus.Connecting
            StandardRemoteEnvironmentState.Inactive -> WidgetConnectionStatus.Stopped
            StandardRemoteEnvironmentState.PreparingTool -> WidgetConnectionStatus.Connecting
        }

        else -> {
            // An environment state that is neither custom nor standard makes the call throw.
            throw NoWhenBranchMatchedException()
        }
    }
}
