package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StateColor
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.CONNECTION_INACTIVE_BACKGROUND
import com.jetbrains.toolbox.ui.components.CONNECTION_INACTIVE_COLOR
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.toThemeColor

/** Only these agent states can override an environment state that has priority. */
private val priorityAllowedAgentStates = setOf(StandardAgentState.Connecting, StandardAgentState.Connected, StandardAgentState.Error)

/**
 * The status an environment shows (the mapping of gateway.widget's widgetConnectionStatus): a reachable environment shows its agent
 * state, unless the environment state has priority and the agent state is not one of the allowed ones; otherwise the environment state.
 */
fun getConnectionStatus(environmentState: RemoteEnvironmentState, agentState: AgentState): ConnectionStatus = when {
    environmentState.isReachable && (!environmentState.isPriorityShow || agentState in priorityAllowedAgentStates) -> when (agentState) {
        StandardAgentState.NoAgent -> ConnectionStatus.NoAgent
        StandardAgentState.Disconnected -> ConnectionStatus.Disconnected
        StandardAgentState.Connecting -> ConnectionStatus.Connecting
        StandardAgentState.Connected -> ConnectionStatus.Connected
        StandardAgentState.Error -> ConnectionStatus.Error
        else -> throw NoWhenBranchMatchedException()
    }

    else -> when (environmentState) {
        is CustomRemoteEnvironmentStateV2 -> customStatus(environmentState.color, environmentState.label, environmentState.iconId)
        is CustomRemoteEnvironmentState -> customStatus(environmentState.color, environmentState.label.notr(), environmentState.icon?.id)
        is StandardRemoteEnvironmentState -> when (environmentState) {
            StandardRemoteEnvironmentState.Active -> ConnectionStatus.Active
            StandardRemoteEnvironmentState.Inactive -> ConnectionStatus.Inactive
            StandardRemoteEnvironmentState.Unreachable -> ConnectionStatus.Unreachable
            StandardRemoteEnvironmentState.Error -> ConnectionStatus.Error
            StandardRemoteEnvironmentState.Unhealthy -> ConnectionStatus.Unhealthy
            StandardRemoteEnvironmentState.Hibernating -> ConnectionStatus.Hibernating
            StandardRemoteEnvironmentState.Hibernated -> ConnectionStatus.Hibernated
            StandardRemoteEnvironmentState.Restarting -> ConnectionStatus.Restarting
            StandardRemoteEnvironmentState.Initializing -> ConnectionStatus.Initializing
            StandardRemoteEnvironmentState.Activating -> ConnectionStatus.Activating
            StandardRemoteEnvironmentState.Created -> ConnectionStatus.Created
            StandardRemoteEnvironmentState.Deleting -> ConnectionStatus.Deleting
            StandardRemoteEnvironmentState.Deleted -> ConnectionStatus.Deleted
            StandardRemoteEnvironmentState.Failed -> ConnectionStatus.Failed
            StandardRemoteEnvironmentState.FailedToStart -> ConnectionStatus.FailedToStart
            // Preparing a tool is part of setting the environment up.
            StandardRemoteEnvironmentState.PreparingTool -> ConnectionStatus.Initializing
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

/** A provider's own state in its own colours (the inactive ones when it gives none), label and icon. */
private fun customStatus(color: StateColor?, label: LocalizableString, iconId: String?) = ConnectionStatus(
    color?.foregroundColor?.toThemeColor() ?: CONNECTION_INACTIVE_COLOR,
    color?.backgroundColor?.toThemeColor() ?: CONNECTION_INACTIVE_BACKGROUND,
    label,
    iconId,
)

/** The text of a description: a general one's text or a progress's description; an error has none (its throwable is shown instead). */
val EnvironmentDescription.description: LocalizableString?
    get() = when (this) {
        is EnvironmentDescription.General -> text
        is EnvironmentDescription.Progress -> description
        is EnvironmentDescription.Error -> null
    }
