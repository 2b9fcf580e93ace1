/*
 * Renders a short status message for one remote environment in a Compose view. getConnectionStatus
 * combines the environment state and the agent state into one status. That status picks a warning,
 * progress, offline, error or plain message, and connected or active environments draw nothing.
 * For the disconnected and connecting cases, the environment's own description text, when present
 * and not blank, replaces the default localized wording. An error description that carries a
 * throwable gets a detailed view with a restart callback built from the actions list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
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

// Draws the status message for an environment, choosing the content by connection status
// and, for other statuses, by the status icon.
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
  val status = getConnectionStatus(environmentState, agentState)

  // Missing or blank descriptions become null, so the ?: fallbacks below show the localized
  // default. For example, a description of "  " shows the default disconnected wording.
  val descriptionText = description.description?.localize(i18n)?.takeIf { it.isNotBlank() }

  when (status) {
    ConnectionStatus.NoAgent -> {
      WarningMessage {
        Text(text = i18n.pgettext("gateway.connection.status", "gateway.connection.noAgent"))
      }
    }

    ConnectionStatus.Disconnected -> {
      // Icon tint and text colour both come from the Inactive palette entry, not from status.color
      // as in the icon-based branches below.
      Message(
        icon = GenericImageKeys.Offline,
        iconTint = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
        messageTextStyle = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
      ) {
        Text(
          text = descriptionText
            ?: i18n.pgettext("gateway.connection.status", "gateway.environment.table.status.disconnected")
        )
      }
    }

    ConnectionStatus.Connecting -> {
      ProgressMessage {
        Text(
          text = descriptionText
            ?: i18n.pgettext("gateway.connection.status", "gateway.environment.table.status.connecting")
        )
      }
    }

    // A connected environment shows no message at all.
    ConnectionStatus.Connected -> Unit

    ConnectionStatus.Error -> {
      // Only an EnvironmentDescription.Error description yields a throwable. Any other description
      // type, or an Error with a null error, falls through to the generic unavailable message.
      val throwable = (description as? EnvironmentDescription.Error)?.error
      if (throwable != null) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          // heightIn caps this content at 32 units tall. remember keyed on actions reuses the same
          // restart lambda across recompositions until the actions list changes.
          ThrowableMessageContent(
            throwable = throwable,
            modifier = Modifier.heightIn(min = 0.unit, max = 32.unit),
            viewModel = environmentViewModel,
            restartAction = remember(actions) { { restartAction(actions) } }
          )
        }
      } else {
        ErrorMessage {
          Text(
            text = i18n.pgettext(
              "gateway.connection.status",
              "gateway.connection.environment.unavailable"
            )
          )
        }
      }
    }

    else -> when (status.icon) {
      // Statuses not matched above are drawn by their icon, using the status's own text and
      // colour.
      EnvironmentStateIcons.Connecting ->
        ProgressMessage { Text(status.text) }

      // As with Connected, an active icon draws nothing.
      EnvironmentStateIcons.Active -> Unit

      EnvironmentStateIcons.Hibernated -> Message(
        icon = GenericImageKeys.ConnectionHibernated,
        iconTint = status.color.current,
        messageTextStyle = status.color.current
      ) {
        Text(status.text)
      }

      EnvironmentStateIcons.Offline -> Message(
        icon = GenericImageKeys.Offline,
        iconTint = status.color.current,
        messageTextStyle = status.color.current
      ) {
        Text(status.text)
      }

      EnvironmentStateIcons.Error -> ErrorMessage { Text(status.text) }

      // With no icon, only the text is shown, coloured by the status.
      EnvironmentStateIcons.NoIcon -> Message(icon = null, messageTextStyle = status.color.current) {
        Text(status.text)
      }
    }
  }
}
