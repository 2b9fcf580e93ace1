/*
 * Shows a status banner for a remote development environment, or nothing when it is connected. The
 * composable turns the environment state and the agent state into a connection status, then picks
 * a message container (warning, plain, progress or error) and a content composable for that
 * status. The five named statuses each have their own layout, and any other status is routed by
 * its icon. Each content composable gets the enclosing container as rowScope, so it lays out
 * inside that container's scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.ProgressMessage
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel

import org.jetbrains.crystal.geometry.unit

/**
 * Only five statuses are matched by name; every other status falls to the icon-based branch at the
 * end, so a new status needs no change here unless it needs its own layout.
 */
@Composable
private fun EnvironmentStateMessage(
  environmentState: RemoteEnvironmentState,
  agentState: AgentState,
  description: EnvironmentDescription,
  actions: List<ActionModel>,
  pluginProvidedActions: List<ActionModel>,
  osIntegrationManager: OSIntegrationManager,
  environmentViewModel: DevEnvironmentViewModel,
) {
  val i18n = LocalI18n.current
  val connectionStatus = getConnectionStatus(environmentState, agentState)
  // Collapses a missing description and a blank localized text to null, so the content composables
  // get either real text or null and never an empty string.
  val descText = description.description?.let { it.localize(i18n).takeUnless { s -> s.isNullOrBlank() } }
  when (connectionStatus) {
    ConnectionStatus.NoAgent -> {
      WarningMessage {
        WarningContent(
          i18n = i18n,
          rowScope = this@WarningMessage,
        )
      }
    }

    ConnectionStatus.Disconnected -> {
      // Both tints use the Inactive state's foreground color, so a disconnected environment is
      // drawn in the same color as an inactive one.
      Message(
        icon = GenericImageKeys.Offline,
        iconTint = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
        tint = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
      ) {
        DisconnectedContent(
          descriptionText = descText,
          i18n = i18n,
          actions = actions,
          rowScope = this@Message,
        )
      }
    }

    ConnectionStatus.Connecting -> {
      ProgressMessage {
        ConnectingContent(
          descriptionText = descText,
          i18n = i18n,
          actions = actions,
          rowScope = this@ProgressMessage,
        )
      }
    }

    ConnectionStatus.Connected -> {
      // Nothing is shown for an established connection
    }

    ConnectionStatus.Error -> {
      // Only an EnvironmentDescription.Error carries a throwable; any other description type makes
      // the cast yield null, and the generic ErrorContent below is shown instead.
      val errorDescription = description as? EnvironmentDescription.Error
      val throwable = errorDescription?.error
      when {
        throwable != null -> {
          Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // Keyed on actions, so the lambda is rebuilt only when the action list changes;
            // restartAction(actions) runs only when the restart is triggered, not during
            // composition.
            val restartAction = remember(actions) { { restartAction(actions) } }
            // The height is held between 0 and 32 units, so a long error text cannot grow the
            // banner past 32.
            ThrowableMessageContent(
              throwable = throwable,
              modifier = Modifier.heightIn(0.unit, 32.unit),
              errorViewModel = environmentViewModel,
              onRestartAction = restartAction,
            )
          }
        }

        else -> {
          ErrorMessage {
            ErrorContent(
              i18n = i18n,
              osIntegrationManager = osIntegrationManager,
              environmentViewModel = environmentViewModel,
              rowScope = this@ErrorMessage,
            )
          }
        }
      }
    }

    else -> {
      // Unlike the named statuses, these branches get the whole description and
      // pluginProvidedActions rather than descText and actions; an icon not listed below draws
      // nothing.
      when (connectionStatus.icon) {
        EnvironmentStateIcons.Active -> {
          // An Active icon draws nothing, the same as the Connected status above.
          Unit
        }

        EnvironmentStateIcons.Error -> {
          ErrorMessage {
            ErrorIconContent(
              connectionStatus = connectionStatus,
              description = description,
              pluginProvidedActions = pluginProvidedActions,
              rowScope = this@ErrorMessage,
            )
          }
        }

        EnvironmentStateIcons.Hibernated -> {
          Message(
            icon = GenericImageKeys.ConnectionHibernated,
            iconTint = connectionStatus.color.current,
            tint = connectionStatus.color.current,
          ) {
            HibernatedContent(
              connectionStatus = connectionStatus,
              description = description,
              pluginProvidedActions = pluginProvidedActions,
              rowScope = this@Message,
            )
          }
        }

        EnvironmentStateIcons.Connecting -> {
          ProgressMessage {
            ConnectingIconContent(
              connectionStatus = connectionStatus,
              description = description,
              pluginProvidedActions = pluginProvidedActions,
              rowScope = this@ProgressMessage,
            )
          }
        }

        EnvironmentStateIcons.Offline -> {
          Message(
            icon = GenericImageKeys.Offline,
            iconTint = connectionStatus.color.current,
            tint = connectionStatus.color.current,
          ) {
            OfflineContent(
              connectionStatus = connectionStatus,
              description = description,
              pluginProvidedActions = pluginProvidedActions,
              rowScope = this@Message,
            )
          }
        }

        EnvironmentStateIcons.NoIcon -> {
          // Only iconTint is given here, so the text tint is left to Message's own default.
          Message(
            icon = null, // No icon
            iconTint = connectionStatus.color.current,
          ) {
            NoIconContent(
              connectionStatus = connectionStatus,
              description = description,
              pluginProvidedActions = pluginProvidedActions,
              rowScope = this@Message,
            )
          }
        }
      }
    }
  }
}
