/*
 * Private composables that build the environment screen of a remote environment view.
 * environmentViewBody wraps a GatewayView whose title, icon and background come from the current
 * environment state, and whose body is environmentContent with every flow and the shared tab
 * selection passed through. The message helpers show connection-state text, using the
 * environment's own description when there is one and a translated default otherwise, next to a
 * Connect or Cancel link built from the given actions. The state info sections hand their
 * arguments straight to EnvironmentStateInfo.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText

@Composable
private fun environmentViewBody(
    environmentViewModel: DevEnvironmentViewModel,
    actionsForHeader: List<ActionModel>,
    contentModifier: Modifier,
    environmentState: State<RemoteEnvironmentViewState>,
    toolsListViewModel: StateFlow<ToolsListViewModel>,
    projectListViewModel: ProjectListViewModel,
    settingsModelStateFlow: StateFlow<SettingsPageModel?>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdatesModel>,
    selectedTab: MutableState<Int>,
    navigateBackOnLogin: Boolean,
    osIntegrationManager: OSIntegrationManager,
) {
    // Name, icon and background colors are read from environmentState.value during composition, so
    // a change to the environment state recomposes the title and background. When the state has no
    // icon, the title gets a null iconContent.
    GatewayView(
        title = ViewTitle(
            text = notr(environmentState.value.name),
            xAlignment = true,
            onNameChanged = environmentViewModel.renameCallback,
            // No icon content at all when the environment has no icon
            iconContent = environmentState.value.icon
                ?.let { img ->
                    @Composable { modifier: Modifier -> environmentIconContent(img, environmentState, modifier) }
                },
            actions = actionsForHeader
        ),
        backgroundColor = environmentState.value.backgroundColors,
        modifier = contentModifier,
        content = {
            environmentContent(
                toolsListViewModel = toolsListViewModel,
                projectListViewModel = projectListViewModel,
                settingsModelStateFlow = settingsModelStateFlow,
                selfUpdatesModelStateFlow = selfUpdatesModelStateFlow,
                environmentViewModel = environmentViewModel,
                selectedTab = selectedTab,
                environmentState = environmentState,
                navigateBackOnLogin = navigateBackOnLogin,
                osIntegrationManager = osIntegrationManager
            )
        }
    )
}

/**
 * Shows the status string as secondary text and does nothing else with the row scope.
 */
@Composable
private fun settingUpEnvironmentLabel(
    status: String,
    loader: RowScope,
) {
    SecondaryText(status)
}

@Composable
private fun noAgentModeMessage(i18n: I18n) {
    // Shows a fixed translated notice and has no actions attached.
    Text(i18n.tr("The environment is in no agent mode. Some functionalities may not work properly."))
}

@Composable
private fun connectLinkContent(i18n: I18n, actions: List<ActionModel?>?, scope: RowScope) {
    // The click handler comes from connectAction and is kept by remember with actions as the key,
    // so it is only rebuilt when a different action list is passed.
    Link(
        text = i18n.tr("Connect"),
        onClick = remember(actions) { connectAction(actions) }
    )
}

@Composable
private fun disconnectedMessage(descriptionText: String?, i18n: I18n, actions: List<ActionModel>?) {
    // A non-null descriptionText replaces the translated "Disconnected" fallback. The button
    // slot's receiver is passed on as the RowScope argument of the link.
    MessageTextAndActions(
        messageText = descriptionText ?: i18n.tr("Disconnected"),
        buttonContent = { connectLinkContent(i18n, actions, this) }
    )
}

@Composable
private fun cancelLinkContent(i18n: I18n, actions: List<ActionModel?>?, scope: RowScope) {
    // The click handler comes from cancelAction and is kept by remember with actions as the key.
    Link(
        text = i18n.tr("Cancel"),
        onClick = remember(actions) { cancelAction(actions) }
    )
}

@Composable
private fun connectingMessage(descriptionText: String?, i18n: I18n, actions: List<ActionModel>?) {
    // Works the same way as disconnectedMessage, but falls back to "Connecting…" and offers Cancel
    // instead of Connect.
    MessageTextAndActions(
        messageText = descriptionText ?: i18n.tr("Connecting…"),
        buttonContent = { cancelLinkContent(i18n, actions, this) }
    )
}

@Composable
private fun unknownErrorMessage(i18n: I18n, osIntegrationManager: OSIntegrationManager, environmentViewModel: DevEnvironmentViewModel) {
    // The error text is emitted before the troubleshooting content, so it appears first in the
    // parent layout.
    Text(i18n.tr("Unknown connection error"))
    GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
}

@Composable
private fun stateInfoSection(
    status: ConnectionStatus,
    description: EnvironmentDescription,
    pluginProvidedActions: MutableList<ActionModel>
) {
    // Passes status, description and the plugin's actions to EnvironmentStateInfo unchanged.
    EnvironmentStateInfo(status, description, pluginProvidedActions)
}

@Composable
private fun stateInfoSectionAlt(
    status: ConnectionStatus,
    description: EnvironmentDescription,
    pluginProvidedActions: MutableList<ActionModel>
) {
    // Makes the same EnvironmentStateInfo call, with the same arguments, as stateInfoSection.
    EnvironmentStateInfo(status, description, pluginProvidedActions)
}
