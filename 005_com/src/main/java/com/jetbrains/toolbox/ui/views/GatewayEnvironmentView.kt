/*
 * Renders the screen for one remote development environment, plus the banner that reports its
 * connection state. GatewayEnvironmentView collects the view model's state and then the action
 * flow held inside that state. It cleans up the action list for the title bar and provides island
 * colours only when background effects are on. It hands the page body to
 * GatewayEnvironmentContent. EnvironmentStateMessage turns the environment and agent states into
 * one ConnectionStatus and picks a banner for it. EnvironmentStateInfo lays out the status text
 * and plugin actions, either inline or in their own row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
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
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects as LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.components.ProgressMessage
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Top-level environment view. highlightedElement and selectedTab are shared with the page content,
 * so changes made there are seen by the caller that owns them.
 */
@Composable
internal fun GatewayEnvironmentView(
    environmentViewModel: DevEnvironmentViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsListViewModel: StateFlow<ToolsListViewModel?>,
    settingsModelStateFlow: StateFlow<SettingsViewModel?>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    osIntegrationManager: OSIntegrationManager,
    scope: CoroutineScope,
    highlightedElement: MutableState<HighlightTarget?> = mutableStateOf(null),
    navigateBackOnLogin: Boolean = false,
) {
    // The actions flow lives inside the state object, so a new state also makes the next line
    // collect a new actions flow.
    val environmentState by environmentViewModel.state.collectAsState()
    val environmentActions by environmentState.actions.collectAsState()
    // Drops actions flagged as parent duplicates and those not meant for this view, before
    // delimiters are tidied below.
    val viewableEnvironmentActions = environmentActions.filter { !it.parentDuplicate && it.suitableForEnvironmentView }
    // Collapses delimiters so that none leads the list and none follows another. For example,
    // [delim, A, delim, delim, B] gives [A, delim, B]: the first delim is skipped because the list
    // is empty, and the second delim is skipped because the last kept item is already a delimiter.
    // A trailing delimiter after a real action is kept.
    val removedDuplicateActions = viewableEnvironmentActions.fold(emptyList<ActionModel>()) { list, current ->
        val lastAction = list.lastOrNull()
        // An empty list, or one that ends in a delimiter, may only take a non-delimiter next.
        // After any real action, anything is appended.
        if (lastAction == null || lastAction.delimiter) {
            if (!current.delimiter) {
                list + current
            } else {
                list
            }
        } else {
            list + current
        }
    }

    // The spread passes either one provider or none at all, so LocalIslandColor is overridden only
    // when background effects are enabled. Otherwise the surrounding value stays in force.
    CompositionLocalProvider(
        *if (LocalUseBackgroundEffects.current) listOf(
            LocalIslandColor provides environmentState.islandColors.asCrystalThemeColor()
        ).toTypedArray() else arrayOf()
    ) {
        // The title shows the environment name as untranslated text, can be renamed through
        // renameCallback, and carries the deduplicated actions. Its icon is present only when the
        // state has one.
        GatewayView(
            title = ViewTitle(
                text = environmentState.name.notr(),
                isCustom = true,
                editCallback = environmentViewModel.renameCallback,
                titleIcon = environmentState.icon?.environmentHeaderIcon(environmentState),
                actions = removedDuplicateActions
            ),
            page = {
                GatewayEnvironmentContent(
                    toolsListViewModel, projectListViewModel, settingsModelStateFlow,
                    selfUpdatesModelStateFlow, environmentViewModel, scope,
                    environmentState, navigateBackOnLogin, highlightedElement,
                    osIntegrationManager, selectedTab
                )
            },
            color = environmentState.backgroundColors,
        )
    }

    // Keyed on Unit, so the effect is set up once per entry into composition. Its dispose block
    // runs when the view leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Clears the shared highlight state so a highlight does not outlive this screen.
            highlightedElement.highlightCleanup()
        }
    }
}

/**
 * Full-size centred loader with the given status as secondary text. The bottom padding of one tab
 * height shifts it upward.
 */
@Composable
private fun SettingUpEnvironment(status: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Loader(Modifier.padding(bottom = defaultTabHeight)) {
            SecondaryText(status)
        }
    }
}

/**
 * Centred placeholder text, translated through the current i18n provider.
 */
@Composable
private fun ContentUnavailable() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val i18n = LocalI18n.current
        SecondaryText(i18n.tr("Content unavailable. Try to reconnect"))
    }
}

/**
 * Picks the banner for the current connection status. The built-in actions in actions drive the
 * Disconnected, Connecting and Error cases, while pluginProvidedActions are shown for any other
 * status.
 */
@Composable
internal fun EnvironmentStateMessage(
    environmentState: RemoteEnvironmentState,
    agentState: AgentState,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
    pluginProvidedActions: List<ActionModel>,
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel,
) {
    val i18n = LocalI18n.current
    // The status combines the remote environment state with the agent state, so the same
    // environment state can give different banners.
    val status = environmentState.getConnectionStatus(agentState)

    val errorDescription = description.description?.localize(i18n)
    // A blank description counts as missing, so the fallback texts below are used instead of an
    // empty line.
    val descriptionText = errorDescription?.takeIf { it.isNotBlank() }

    // Each helper runs the first action with the matching built-in id. If there is no such action,
    // nothing happens.
    fun restartAction() {
        actions.firstOrNull {
            it.builtinActionId == BuiltinActionId.RECONNECT
        }?.run()
    }

    fun connectAction() {
        actions.firstOrNull {
            it.builtinActionId == BuiltinActionId.CONNECT
        }?.run()
    }

    fun disconnectAction() {
        actions.firstOrNull {
            it.builtinActionId == BuiltinActionId.DISCONNECT
        }?.run()
    }

    when (status) {
        ConnectionStatus.NoAgent -> {
            WarningMessage {
                Text(i18n.tr("The environment is in no agent mode. Some functionalities may not work properly."))
            }
        }

        // Offline icon with colours taken from the palette entry for the Inactive state.
        ConnectionStatus.Disconnected -> {
            Message(
                iconKey = GenericImageKeys.Offline,
                foregroundColor = EnvironmentStateColorPaletteImpl.getColor(
                    StandardRemoteEnvironmentState.Inactive
                ).foregroundColor.toThemeColor().current,
                backgroundColor = EnvironmentStateColorPaletteImpl.getColor(
                    StandardRemoteEnvironmentState.Inactive
                ).foregroundColor.toThemeColor().current,
            ) {
                // Shows the description if present, otherwise "Disconnected", with the state
                // actions beside it.
                MessageTextAndActions(text = descriptionText ?: i18n.tr("Disconnected"), actions = {
                    stateActions(actions = actions)
                })
            }
        }

        ConnectionStatus.Connecting -> {
            ProgressMessage {
                MessageTextAndActions(text = descriptionText ?: i18n.tr("Connecting…"), actions = {
                    stateActions(actions = actions)
                })
            }
        }

        // A connected environment shows no banner.
        ConnectionStatus.Connected -> {

        }

        ConnectionStatus.Error -> {
            // Only an EnvironmentDescription.Error carries an error object. Any other description
            // leaves environmentError null and falls through to the generic message.
            val environmentError = (description as? EnvironmentDescription.Error)?.error
            val throwableInfo =
                environmentError as? EnvironmentError
            // True when the error is an EnvironmentError with its own description, or is a
            // composite connection error. In that case the details already explain the problem, so
            // the troubleshooting block is left out.
            val hasMoreInfoInDetails = throwableInfo != null &&
                    (throwableInfo.description != null || throwableInfo is ConnectionError.CompositeError)

            if (environmentError != null) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Height is capped at 32 units. The restart callback runs the RECONNECT
                    // action.
                    GatewayThrowableInfo(
                        error = environmentError,
                        modifier = Modifier.heightIn(min = 0.unit, max = 32.unit),
                        onRestart = remember(actions) { ::restartAction },
                    ) {
                        if (!hasMoreInfoInDetails) {
                            GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
                        }
                    }
                }
            } else {
                // No error object is available, so a generic error is shown together with the
                // troubleshooting help.
                ErrorMessage {
                    Text(i18n.tr("Unknown connection error"))
                    GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
                }
            }
        }

        else -> {
            // Any other status is dispatched by its icon. Each non-active icon wraps the same
            // EnvironmentStateInfo in a different container.
            when (status.icon) {
                EnvironmentStateIcons.Active -> {
                    // No message banner for active state
                }

                EnvironmentStateIcons.Connecting -> {
                    ProgressMessage {
                        EnvironmentStateInfo(status, description, pluginProvidedActions)
                    }
                }

                EnvironmentStateIcons.Error -> {
                    ErrorMessage {
                        EnvironmentStateInfo(status, description, pluginProvidedActions)
                    }
                }

                EnvironmentStateIcons.Hibernated -> {
                    // Hibernated and offline banners use the status colour for both foreground and
                    // background.
                    Message(
                        iconKey = GenericImageKeys.ConnectionHibernated,
                        foregroundColor = status.color.current,
                        backgroundColor = status.color.current,
                    ) {
                        EnvironmentStateInfo(status, description, pluginProvidedActions)
                    }
                }

                EnvironmentStateIcons.Offline -> {
                    Message(
                        iconKey = GenericImageKeys.Offline,
                        foregroundColor = status.color.current,
                        backgroundColor = status.color.current,
                    ) {
                        EnvironmentStateInfo(status, description, pluginProvidedActions)
                    }
                }

                // No icon is drawn, and only the background colour comes from the status.
                EnvironmentStateIcons.NoIcon -> {
                    Message(
                        iconKey = null,
                        backgroundColor = status.color.current,
                    ) {
                        EnvironmentStateInfo(status, description, pluginProvidedActions)
                    }
                }
            }
        }
    }

}

/**
 * if action model has more than 3 actions, show all actions in a new line
 * if action model has less than or equal to 3 actions, show actions in the same line as the state message
 */
@Composable
private fun EnvironmentStateInfo(
    status: ConnectionStatus,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
) {
    val i18n = LocalI18n.current
    val text = status.text.localize(i18n)
    // Keeps only actions that can actually be run here: not read-only, enabled, not delimiters,
    // and suitable for this view. Because delimiters are removed, the count below counts real
    // actions only.
    val nonDelimiterActions = actions.filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }.toTypedArray()
    val errorDescription = description.description?.localize(i18n)

    VerticalZebra(spacing = 1.5.unit) {
        // With three actions the text and buttons share one line. A fourth action moves the
        // buttons into a separate row under a divider.
        if (nonDelimiterActions.size <= 3) {
            MessageTextAndActions(text = text, actions = {
                compactActions(actions = nonDelimiterActions)
            })

            // A non-blank description goes on its own line under the status text.
            errorDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
        } else {
            // Wide layout: the status text, then the optional description, a divider, and a
            // horizontal row of all actions.
            Text(text)
            errorDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
            Divider()
            HorizontalActionsList {
                actionsRow(actions = nonDelimiterActions)
            }
        }
    }
}
