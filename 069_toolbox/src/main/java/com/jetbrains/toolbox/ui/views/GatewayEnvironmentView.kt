/*
 * Renders the environment screen and the banner that reports its connection state.
 * GatewayEnvironmentView collects the view model's state and its nested action flow, builds header
 * actions from that list and passes title, colors and tab content to GatewayView.
 * EnvironmentStateMessage gets a ConnectionStatus from getConnectionStatus and picks a banner; its
 * buttons run the CONNECT, DISCONNECT or RECONNECT action found by builtin id.
 * EnvironmentStateInfo lays out status text, description and plugin actions, with a different
 * layout when more than three actions are visible. When the view leaves composition, the highlight
 * state shared with the caller is reset to null.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.ProgressMessage
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.LocalIslandColor as localIslandColor

/**
 * Top-level environment view; it recomposes whenever the environment state or its action list
 * emits a new value.
 */
@Composable
fun GatewayEnvironmentView(
    environmentViewModel: DevEnvironmentViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsListViewModel: StateFlow<ToolsListViewModel>,
    settingsModelStateFlow: StateFlow<SettingsViewModel>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel>,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    osIntegrationManager: OSIntegrationManager,
    highlightedElement: MutableState<HighlightTarget?> = remember { mutableStateOf(null) },
    navigateBackOnLogin: Boolean = false
) {
    val state by environmentViewModel.state.collectAsState()
    // The actions are a StateFlow inside the state, so they are collected on their own; when a new
    // state arrives, the actions flow of that new state is collected.
    val actions by state.actions.collectAsState()
    // Drops parent duplicates and actions not meant for this view, then folds away any delimiter
    // that would open the list or follow another delimiter; for example [D, A, D, D, B] becomes
    // [A, D, B], while a trailing delimiter as in [A, D] is kept.
    val headerActions =
        actions.filter { !it.parentDuplicate && it.suitableForEnvironmentView }.fold(emptyList<ActionModel>()) { acc, actionModel ->
            if (acc.lastOrNull().let { it == null || it.delimiter } && actionModel.delimiter) acc
            else acc + actionModel
        }

    // With background gradients off, the list is empty, so the spread below provides nothing and
    // localIslandColor keeps its value from the enclosing composition.
    val envColor =
        if (LocalUseBackgroundGradients.current) listOf(localIslandColor provides state.islandColors.asCrystalThemeColor()) else emptyList()
    CompositionLocalProvider(*envColor.toTypedArray()) {
        // The title is always editable and renames through the view model's callback; the icon is
        // left out when state.icon is null.
        GatewayView(
            title = ViewTitle(
                title = state.name.notr(),
                isEditable = true,
                rename = environmentViewModel.renameCallback,
                icon = state.icon?.headerIconContent(state),
                actions = headerActions
            ),
            colors = state.backgroundColors,
            tabsContent = toolsAndProjectsContent(
                toolsListViewModel,
                projectListViewModel,
                settingsModelStateFlow,
                selfUpdatesModelStateFlow,
                environmentViewModel,
                state,
                navigateBackOnLogin,
                highlightedElement,
                osIntegrationManager,
                selectedTab
            )
        )
    }

    // Clears the highlight when the view leaves composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect starts once per entry into composition, so recompositions and
        // parameter changes never clear the highlight; only leaving composition does.
        onDispose {
            highlightedElement.value = null
        }
    }
}

/**
 * Centered loader showing the given status text, lifted by one tab height of bottom padding.
 */
@Composable
internal fun SettingUpEnvironment(status: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Loader(Modifier.padding(bottom = defaultTabHeight)) {
        SecondaryText(status)
    }
}

/**
 * Centered placeholder with a fixed translated hint to reconnect.
 */
@Composable
internal fun ContentUnavailable() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    SecondaryText(LocalI18n.current.tr("Content unavailable. Try to reconnect"))
}


/**
 * Chooses one banner per connection status; Connected shows nothing, and statuses without a
 * dedicated branch are styled by their icon.
 */
@Composable
internal fun EnvironmentStateMessage(
    environmentState: RemoteEnvironmentState,
    agentState: AgentState?,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
    pluginProvidedActions: List<ActionModel>,
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel
) {
    val connectionStatus = getConnectionStatus(environmentState, agentState)
    val message = LocalI18n.current
    // Null when there is no description or it localizes to blank text, so each branch below falls
    // back to its own default wording.
    val desc = description.description?.localize(message)?.takeIf { it.isNotBlank() }
    when (connectionStatus) {
        ConnectionStatus.NoAgent -> {
            WarningMessage {
                Text(message.tr("The environment is in no agent mode. Some functionalities may not work properly."))
            }
        }

        ConnectionStatus.Disconnected -> {
            // The Disconnected banner takes its color from the palette entry for the Inactive
            // state rather than from connectionStatus, and uses that foreground for both main and
            // secondary color.
            val inactive = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive)
            Message(
                icon = GenericImageKeys.Offline,
                mainColor = inactive.foregroundColor.toThemeColor().current,
                secondaryColor = inactive.foregroundColor.toThemeColor().current
            ) {
                MessageTextAndActions(
                    text = desc ?: message.tr("Disconnected"),
                    actions = {
                        SecondaryActionButton(
                            text = message.tr("Connect"),
                            onClick = { connectAction(actions) },
                            enabled = true,
                            secondary = false
                        )
                    }
                )
            }
        }

        ConnectionStatus.Connecting -> {
            ProgressMessage {
                MessageTextAndActions(
                    text = desc ?: message.tr("Connecting…"),
                    actions = {
                        SecondaryActionButton(
                            text = message.tr("Cancel"),
                            onClick = { disconnectAction(actions) },
                            enabled = true,
                            secondary = false
                        )
                    }
                )
            }
        }

        ConnectionStatus.Connected -> Unit
        ConnectionStatus.Error -> {
            // A throwable is only available when the description is the Error variant; any other
            // description leads to the generic unknown-error banner below.
            val error = (description as? EnvironmentDescription.Error)?.error
            val envError = error as? EnvironmentError
            // True only for an EnvironmentError that carries a description or is a CompositeError;
            // in that case the troubleshooting block is not added, because the throwable view has
            // details of its own to show.
            val hasMoreInfo = envError != null &&
                (envError.description != null || envError is ConnectionError.CompositeError)

            if (error != null) {
                Column(
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    // remember(actions) keeps the same restart lambda until the action list
                    // changes; restart runs the first RECONNECT action if one exists. The view's
                    // height is limited to between 0 and 32 units.
                    GatewayThrowableInfo(
                        throwable = error,
                        modifier = Modifier.heightIn(0.unit, 32.unit),
                        restart = remember(actions) { { restartAction(actions) } },
                        customErrorView = {
                            if (!hasMoreInfo) GatewayTroubleshooting(
                                osIntegrationManager,
                                environmentViewModel
                            )
                        }
                    )
                }
            } else {
                // With no throwable there are no details to show, so troubleshooting always
                // appears under the generic text.
                ErrorMessage {
                    Text(message.tr("Unknown connection error"))
                    GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
                }
            }
        }

        else -> when (connectionStatus.icon) {
            // In this fallback the banner wrapper follows the status icon: Active shows nothing,
            // while every other icon wraps the same EnvironmentStateInfo in a matching message
            // style.
            EnvironmentStateIcons.Active -> Unit
            // Plain message without an icon, colored by the status color.
            EnvironmentStateIcons.NoIcon -> Message(icon = null, mainColor = connectionStatus.color.current) {
                EnvironmentStateInfo(connectionStatus, description, pluginProvidedActions)
            }

            EnvironmentStateIcons.Hibernated -> Message(
                icon = GenericImageKeys.ConnectionHibernated,
                mainColor = connectionStatus.color.current,
                secondaryColor = connectionStatus.color.current
            ) {
                EnvironmentStateInfo(connectionStatus, description, pluginProvidedActions)
            }

            EnvironmentStateIcons.Error -> ErrorMessage {
                EnvironmentStateInfo(connectionStatus, description, pluginProvidedActions)
            }

            EnvironmentStateIcons.Connecting -> ProgressMessage {
                EnvironmentStateInfo(connectionStatus, description, pluginProvidedActions)
            }

            EnvironmentStateIcons.Offline -> Message(
                icon = GenericImageKeys.Offline,
                mainColor = connectionStatus.color.current,
                secondaryColor = connectionStatus.color.current
            ) {
                EnvironmentStateInfo(connectionStatus, description, pluginProvidedActions)
            }
        }
    }
}

/**
 * Shows the status text, the non-blank description and the provided actions that are not
 * read-only, are enabled, are not delimiters and suit this view.
 */
@Composable
private fun EnvironmentStateInfo(
    state: ConnectionStatus,
    description: EnvironmentDescription,
    actions: List<ActionModel>
) {
    val message = LocalI18n.current
    val text = state.text.localize(message)
    val visibleActions =
        actions.filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }
            .toTypedArray()
    val localizedDescription = description.description?.localize(message)
    VerticalZebra(1.5.unit) {
        // With up to three visible actions, the buttons sit beside the text; with four or more,
        // for example five plugin actions, the text and description come first, then a divider and
        // a horizontal action row.
        if (visibleActions.size <= 3) {
            MessageTextAndActions(
                text = text,
                actions = {
                    visibleActions.onEach {
                        SecondaryActionButton(
                            text = it.label?.localize(LocalI18n.current) ?: "",
                            onClick = it::run,
                            enabled = true,
                            secondary = it.secondary
                        )
                    }
                }
            )

            localizedDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
        } else {
            Text(text)
            localizedDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
            Divider()
            HorizontalActionsList {
                visibleActions.onEach {
                    SecondaryActionButton(
                        text = it.label?.localize(LocalI18n.current) ?: "",
                        onClick = it::run,
                        enabled = true,
                        secondary = it.secondary
                    )
                }
            }
        }
    }
}


/**
 * Runs the first RECONNECT action in the list and does nothing when none is present; the connect
 * and disconnect helpers below do the same for their ids.
 */
private fun restartAction(actions: List<ActionModel>) {
    actions.firstOrNull { it.builtinActionId == BuiltinActionId.RECONNECT }?.run()
}

private fun connectAction(actions: List<ActionModel>) {
    actions.firstOrNull { it.builtinActionId == BuiltinActionId.CONNECT }?.run()
}

private fun disconnectAction(actions: List<ActionModel>) {
    actions.firstOrNull { it.builtinActionId == BuiltinActionId.DISCONNECT }?.run()
}
