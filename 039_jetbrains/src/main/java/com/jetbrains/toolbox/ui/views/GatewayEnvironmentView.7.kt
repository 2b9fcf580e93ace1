/*
 * Builds an environment screen as Compose UI: a GatewayView header whose title, icon, header
 * actions and background gradient come from the current RemoteEnvironmentViewState, wrapping the
 * environment's column content. Row-scoped helpers render status text, a no-agent warning and
 * connection messages. The disconnected and connecting messages show a link that finds a built-in
 * action by id in the given action list and runs it. Reading State.value during composition makes
 * header changes recompose the view.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText

@Composable
private fun GatewayEnvironmentViewContent(
    environmentViewModel: DevEnvironmentViewModel,
    actionsForHeader: List<ActionModel>,
    environmentState: State<RemoteEnvironmentViewState>,
    toolsListViewModel: StateFlow<ToolsListViewModel>,
    projectListViewModel: ProjectListViewModel,
    settingsModelStateFlow: StateFlow<SettingsModel>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdatesModel>,
    selectedTab: MutableState<SimpleTabState>,
    navigateBackOnLogin: Boolean,
    osIntegrationManager: OSIntegrationManager
) {
    // The icon slot is null when the state has no icon; otherwise a lambda renders that icon,
    // getting the whole environment state and the modifier the title supplies.
    GatewayView(
        viewTitle = ViewTitle(
            notr(environmentState.value.name),
            isFloat = true,
            onRename = environmentViewModel.renameCallback,
            icon = environmentState.value.icon?.let {
                { modifier ->
                    environmentIconContent(it, environmentState = environmentState, modifier)
                }
            },
            rightActions = actionsForHeader
        ),
        gradients = environmentState.value.backgroundColors
    ) {
        environmentColumnContent(
            toolsListViewModel,
            projectListViewModel,
            settingsModelStateFlow,
            selfUpdatesModelStateFlow,
            environmentViewModel,
            selectedTab,
            environmentState,
            navigateBackOnLogin,
            osIntegrationManager
        )
    }
}

@Composable
private fun RowScope.StatusText(status: String) {
    SecondaryText(status)
}

@Composable
private fun RowScope.EnvironmentStateDisconnectedMessage(
    descriptionText: String?,
    i18n: I18n,
    actions: List<ActionModel>,
) {
    // A null description falls back to the translated "Disconnected" label.
    MessageTextAndActions(descriptionText ?: i18n.tr("Disconnected")) {
        // remember(actions) keeps the same click lambda across recompositions until the actions
        // list changes.
        Link(text = i18n.tr("Connect"), onClick = remember(actions) { { connectAction(actions) } })
    }
}

@Composable
private fun RowScope.EnvironmentStateProgressMessage(
    descriptionText: String?,
    i18n: I18n,
    actions: List<ActionModel>,
) {
    // A null description falls back to the translated "Connecting…" label.
    MessageTextAndActions(descriptionText ?: i18n.tr("Connecting…")) {
        // Cancelling a pending connection runs the disconnect action
        Link(text = i18n.tr("Cancel"), onClick = remember(actions) { { disconnectAction(actions) } })
    }
}

/**
 * Runs only the first action whose id is RECONNECT; with an empty list or no match, ?. skips run
 * and nothing happens.
 */
private fun restartAction(actions: List<ActionModel>) {
    actions.firstOrNull { action -> action.builtinActionId == BuiltinActionId.RECONNECT }?.run()
}

/**
 * Same lookup as above with CONNECT, so duplicates beyond the first are ignored.
 */
private fun connectAction(actions: List<ActionModel>) {
    actions.firstOrNull { action -> action.builtinActionId == BuiltinActionId.CONNECT }?.run()
}

/**
 * Same lookup with DISCONNECT, which the cancel link also uses.
 */
private fun disconnectAction(actions: List<ActionModel>) {
    actions.firstOrNull { action -> action.builtinActionId == BuiltinActionId.DISCONNECT }?.run()
}

@Composable
private fun RowScope.EnvironmentStateWarning(
    i18n: I18n
) {
    // Shows a fixed translated warning that takes no input from the environment state.
    Text(
        text = i18n.tr("The environment is in no agent mode. Some functionalities may not work properly."),
    )
}
