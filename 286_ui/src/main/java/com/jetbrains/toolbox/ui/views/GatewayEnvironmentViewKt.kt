/*
 * Builds the body of a remote environment panel: a bandwidth indicator, a height-capped row with
 * the environment state message and its actions, then a collapsible low-resource warning. All
 * three read the same environment state. The warning's visibility follows the live warning value,
 * but its text comes from a remembered copy. A launched effect keyed on the live warning refreshes
 * that copy.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.common.extensions.headTail
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import org.jetbrains.crystal.Link

// Environment status row and the low-resource warning section of the gateway environment panel.
@Composable
fun ColumnScope.environmentViewContent(
  environmentState: State<RemoteEnvironmentViewState>,
  agentState: AgentState?,
  osIntegrationManager: OSIntegrationManager,
  environmentViewModel: DevEnvironmentViewModel,
  actions: State<List<ActionModel>>,
  pluginProvidedActions: State<List<ActionModel>>,
  i18n: I18n
) {
  EnvironmentBandwidthIndicator(environmentState.environmentStateOf())

  // Caps the status row at 32 units tall, so a long state message cannot push the warning section
  // down.
  Row(
    modifier = Modifier.heightIn(min = 0.unit, max = 32.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    EnvironmentStateMessage(
      state = environmentState.environmentStateOf().environmentState,
      agentState = agentState,
      environmentDescriptionProvider = environmentState.environmentStateOf().description,
      actions = actions.actionsOf(),
      pluginProvidedActions = pluginProvidedActions.pluginProvidedActionsOf(),
      osIntegrationManager = osIntegrationManager,
      environmentViewModel = environmentViewModel
    )
  }

  // The copy keeps the last warning on screen while the message is being hidden
  val lowResourcesWarningCopy = remember { mutableStateOf<LowResourceWarning?>(environmentState.environmentStateOf().lowResourcesWarning) }
  val lowResourcesWarning = environmentState.environmentStateOf().lowResourcesWarning
  // The effect restarts, cancelling the previous run, each time the live warning changes by
  // equality.
  LaunchedEffect(lowResourcesWarning) { lowResourceWarningEffect(environmentState, lowResourcesWarningCopy) }
  // Visibility uses the live value, while the body below reads only the copy.
  DynamicWarningMessage(isVisible = environmentState.environmentStateOf().lowResourcesWarning != null) {
    val lowResourcesWarning: LowResourceWarning? = lowResourcesWarningCopy.lowResourcesWarningOf()
    if (lowResourcesWarning != null) {
      // When headTail gives null, only the title is shown in the else branch.
      val headTail = lowResourcesWarning.description.headTail()
      if (headTail != null) {
        // The title and the first description entry are joined with ". " on one line.
        Text("${lowResourcesWarning.title.localize(i18n)}. ${headTail.first.localize(i18n)}")
        // The remaining description entries are stacked under that line, indented by one unit.
        Column(modifier = Modifier.padding(start = 1.unit), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          for (detail in headTail.second) {
            Text(detail.localize(i18n))
          }
        }
      } else {
        Text(lowResourcesWarning.title.localize(i18n))
      }

      val link = lowResourcesWarning.infoLink
      if (link != null) {
        // The "Learn more" link appears only when the warning carries an info link.
        Link(i18n.tr("Learn more"), url = link)
      }
    }
  }

  Spacer(modifier = Modifier.size(0.unit))
}
