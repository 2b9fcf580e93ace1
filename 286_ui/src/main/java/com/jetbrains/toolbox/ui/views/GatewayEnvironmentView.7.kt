/*
 * Private composables for an environment view: one forwards connection status, description and
 * plugin actions to EnvironmentStateInfo, one lays out a state message with its description and
 * action links, and one feeds the current settings and self-update models into AppSettingsList.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

// Content shown by EnvironmentStateMessage for each connection state.
@Composable
private fun environmentStateMessageContent(status: ConnectionStatus, description: EnvironmentDescription, pluginProvidedActions: List<ActionModel>) {
  EnvironmentStateInfo(status, description, pluginProvidedActions)
}

// Up to three actions are shown next to the message; more are listed below a divider.
@Composable
private fun ColumnScope.environmentStateInfoColumn(filteredActions: Array<ActionModel>, message: String, localizedDescription: String?, i18n: I18n) {
  // With 3 actions this branch puts them inline beside the message; with 4 the else branch moves
  // them under a divider; an empty array still takes this branch and shows no links.
  if (filteredActions.size <= 3) {
    MessageTextAndActions(message) {
      // remember(action) keeps one click lambda per action across recompositions and makes a new
      // one only when the action changes.
      filteredActions.forEach { action ->
        Link(action.text.localize(i18n), onClick = remember(action) { { action.onClick() } })
      }
    }
    // Shows the description only when it is non-null and not blank.
    localizedDescription.takeIf { !it.isNullOrBlank() }?.let { Text(it) }
  } else {
    Text(message)
    localizedDescription.takeIf { !it.isNullOrBlank() }?.let { Text(it) }
    Divider()
    HorizontalActionsList {
      filteredActions.forEach { action ->
        Link(action.text.localize(i18n), onClick = remember(action) { { action.onClick() } })
      }
    }
  }
}

@Composable
private fun settingsTabContent(environmentViewModel: DevEnvironmentViewModel,
                      settingsModel: State<SettingsViewModel>,
                      selfUpdatesModel: State<SelfUpdateViewModel>) {
  // Reading each value here recomposes this tab when either state changes; the padding is 1 unit
  // horizontally and 1.5 units vertically.
  AppSettingsList(environmentViewModel, settingsModel.value, selfUpdatesModel.value, PaddingValues(1.unit, 1.5.unit))
}
