/*
 * Builds composable lambdas that serve as content slots for the environment state views, each
 * capturing its arguments when created so the slot can be invoked later inside a RowScope or
 * ColumnScope. The message lambdas either show troubleshooting text or delegate to
 * EnvironmentStateInfo, which lays out the state message, an optional description and the filtered
 * actions. The re-run lambdas call back into the top-level composables with the exact values they
 * captured.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import org.jetbrains.crystal.Link

// Error content for an unknown connection failure: a generic message followed by troubleshooting hints.
private fun environmentStateMessageLambda8(i18n: I18n, osIntegrationManager: OSIntegrationManager, viewModel: DevEnvironmentViewModel): @Composable RowScope.() -> Unit =
    {
      Text(i18n.tr("Unknown connection error"))
      GatewayTroubleshooting(osIntegrationManager, viewModel)
    }

/**
 * Lambdas 9 through 13 have identical bodies, each passing the plugin-provided actions to the info
 * block, so choosing any one of them gives the same output.
 */
private fun environmentStateMessageLambda9(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>): @Composable RowScope.() -> Unit = {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

private fun environmentStateMessageLambda10(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>): @Composable RowScope.() -> Unit = {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

private fun environmentStateMessageLambda11(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>): @Composable RowScope.() -> Unit = {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

private fun environmentStateMessageLambda12(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>): @Composable RowScope.() -> Unit = {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

private fun environmentStateMessageLambda13(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>): @Composable RowScope.() -> Unit = {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

// Re-runs the message composable with the same arguments on recomposition.
private fun environmentStateMessageLambda14(
    environmentState: RemoteEnvironmentState,
    agentState: AgentState?,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
    pluginProvidedActions: List<ActionModel>,
    osIntegrationManager: OSIntegrationManager,
    viewModel: DevEnvironmentViewModel
) = @Composable {
  // Every captured value is passed unchanged, so the recomposed message shows the same state, the
  // same agent state (which may be null) and both action lists.
  EnvironmentStateMessage(environmentState, agentState, description, actions, pluginProvidedActions, osIntegrationManager, viewModel)
}

// Up to three actions are shown next to the message; more go into a separate list below a divider.
private fun environmentStateInfoLambda1(filteredActions: Array<ActionModel>, message: String, localizedDescription: String?): @Composable ColumnScope.() -> Unit = {
        if (filteredActions.size <= 3) {
          // The size check is inclusive: two or three actions sit inline with the message here,
          // while four or more switch to the divider layout.
          MessageTextAndActions(message) {
            for (action in filteredActions) {
              // Keying remember on the action keeps one click callback across recompositions and
              // builds a new one only when the action changes.
              Link(action.text, onClick = remember(action) { actionLinkCallback(action) })
            }
          }

          // The description appears only when it is non-null and has a non-whitespace character;
          // an empty or blank string shows nothing.
          localizedDescription?.takeIf { it.isNotBlank() }?.let {
            Text(it)
          }
        } else {
          // The message stands alone here because the actions are moved below the divider.
          Text(message)
          localizedDescription?.takeIf { it.isNotBlank() }?.let {
            Text(it)
          }
          Divider()
          HorizontalActionsList {
            for (action in filteredActions) {
              // These are the same remember-keyed links as the inline branch, laid out
              // horizontally.
              Link(action.text, onClick = remember(action) { actionLinkCallback(action) })
            }
          }
        }
      }

// Re-runs the info composable with the same arguments on recomposition.
private fun environmentStateInfoLambda2(status: ConnectionStatus, description: EnvironmentDescription, actions: List<ActionModel>) = @Composable {
  // The three captured values pass straight through, so the recomposed info block keeps the same
  // status, description and actions.
  EnvironmentStateInfo(status, description, actions)
}
