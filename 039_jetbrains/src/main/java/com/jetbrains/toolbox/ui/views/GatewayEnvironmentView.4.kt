/*
 * Compose helpers for an environment view: a status panel that shows a localized message, an
 * optional description and the usable actions, an environment icon badged with a connection
 * status, and a settings tab. The icon derives its status from both the environment state and the
 * agent state held in one State. A low-resource warning is kept in a MutableState and read and
 * written through two small accessors.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun EnvironmentStateInfo(status: ConnectionStatus, description: EnvironmentDescription, actions: List<ActionModel>) {
	val i18n = LocalI18n.current
	val message = status.text.localize(i18n)
	// Only actions that are writable, enabled, not delimiters and marked for the environment view
	// survive; the array form is what zebraContent receives.
	val filteredActions = actions
		.filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }
		.toTypedArray()
	// A missing description stays null instead of being localized.
	val localizedDescription = description.description?.localize(i18n)


	VerticalZebra(
		spacing = 1.5.unit
	) {
		zebraContent(filteredActions, message, localizedDescription, this)
	}
}

@Composable
private fun environmentIconContent(icon: Image, environmentState: State<RemoteEnvironmentViewState>, modifier: Modifier) {
	// The environment and agent states are read from the same State, and getConnectionStatus
	// combines them into one badge status.
	val currentEnvironmentState = environmentStateOf(environmentState).environmentState
	val agentState = environmentStateOf(environmentState).agentState
	EnvironmentIcon(
		image = icon,
		modifier = modifier,
		status = getConnectionStatus(currentEnvironmentState, agentState),
		iconSize = 0.75.unit,
		dx = 0.25.unit
	)
}

@Composable
private fun settingsTab(
	environmentViewModel: DevEnvironmentViewModel,
	settingsModel: State<SettingsViewModel?>,
	selfUpdatesModel: State<SelfUpdateViewModel?>
) {
	AppSettingsList(
		environmentViewModel = environmentViewModel,
		settingsModel = settingsModelOf(settingsModel),
		selfUpdatesModel = selfUpdatesModelOf(selfUpdatesModel),
		contentPadding = PaddingValues(1.unit, 1.5.unit)
	)
}

private fun lowResourcesWarningValue(lowResourcesWarningCopy: MutableState<LowResourceWarning?>): LowResourceWarning? =
	lowResourcesWarningCopy.value

internal fun setLowResourcesWarning(lowResourcesWarningCopy: MutableState<LowResourceWarning?>, warning: LowResourceWarning?) {
	// Passing null clears the warning; because this is a MutableState write, Compose readers of
	// the value recompose.
	lowResourcesWarningCopy.value = warning
}
