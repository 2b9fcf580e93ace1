/*
 * Renders the screen for one remote development environment: a header with its name, icon and a
 * pruned list of actions, and a body handed to GatewayContent together with the view models and
 * the shared tab and highlight state. The environment state and its actions come from StateFlows
 * collected during composition, so each emission recomposes header and body.
 * EnvironmentStateMessage turns the environment and agent state into a ConnectionStatus through
 * getConnectionStatus and shows a warning, progress, error or plain banner whose links run
 * matching actions. EnvironmentStateInfo chooses a layout from the number of eligible actions, and
 * the highlight target is reset when the view leaves composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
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
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.ProgressMessage
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The default highlightedElement is created with remember, so a caller that passes none still gets
 * one state object that lasts across recompositions of this view.
 */
@Composable
fun GatewayEnvironmentView(
    environmentViewModel: DevEnvironmentViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsListViewModel: StateFlow<ToolsListViewModel?>,
    settingsModelStateFlow: StateFlow<SettingsViewModel?>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    osIntegrationManager: OSIntegrationManager,
    highlightedElement: MutableState<HighlightTarget?> = remember { mutableStateOf<HighlightTarget?>(null) },
    navigateBackOnLogin: Boolean = false,
) {
    val environmentState by environmentViewModel.state.collectAsState()
    // The actions flow is read from the current state, so when a new state object arrives,
    // collectAsState starts collecting that state's actions flow instead.
    val actions by environmentState.actions.collectAsState()

    // Leading delimiters and delimiters following another delimiter are dropped
    val actionsForHeader = actions
        .filter { !it.parentDuplicate && it.suitableForEnvironmentView }
        .fold(emptyList<ActionModel>()) { acc, next ->
            val lastStart = acc.lastOrNull()
            // Worked example: after removing parent duplicates and actions unsuitable for the
            // environment view, [D, A, D, D, B] with D a delimiter becomes [A, D, B]. A trailing
            // delimiter is kept, because each step only compares the next action with the last one
            // kept.
            if ((lastStart == null || lastStart.delimiter) && next.delimiter) acc else acc.plus(next)
        }

    // With background gradients on, everything inside sees the environment's island colours as the
    // island colour; otherwise an empty array is spread, the provider adds nothing and the
    // surrounding island colour applies.
    CompositionLocalProvider(
        *(if (LocalUseBackgroundGradients.current) arrayOf(LocalIslandColor provides environmentState.islandColors.asCrystalThemeColor()) else arrayOf())
    ) {
        GatewayView(
            viewTitle = ViewTitle(
                environmentState.name.notr(),
                true,
                onTitleChange = environmentViewModel.renameCallback,
                icon = environmentState.icon?.environmentIcon(environmentState),
                actions = actionsForHeader
            ),
            backgroundColors = environmentState.backgroundColors
        ) {
            // selectedTab and highlightedElement are passed as the same MutableState objects, so
            // tab changes and highlights made inside the content are visible to whoever owns those
            // states.
            GatewayContent(
                toolsListViewModel,
                projectListViewModel,
                settingsModelStateFlow,
                selfUpdatesModelStateFlow,
                environmentViewModel,
                environmentState,
                navigateBackOnLogin,
                highlightedElement,
                osIntegrationManager,
                selectedTab
            )
        }
    }

    // Keyed on Unit, the effect starts once when the view enters composition, and onDispose runs
    // only when the view leaves, not on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            highlightedElement.clearHighlight()
        }
    }
}

@Composable
internal fun SettingUpEnvironment(status: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Inside the full-size centred box, a bottom padding of one tab height lifts the loader's
        // centre by half that height.
        Loader(Modifier.padding(bottom = defaultTabHeight)) {
            SecondaryText(status)
        }
    }
}

@Composable
internal fun ContentUnavailable() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SecondaryText(LocalI18n.current.tr("Content unavailable. Try to reconnect"))
    }
}

/**
 * Chooses one banner from the connection status; the Connected status and the Active icon show
 * nothing, so a healthy environment gets no message at all.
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

    // Runs the first action with the RECONNECT id; when the list has none, firstOrNull yields null
    // and the safe call runs nothing.
    fun restartAction() {
        actions.firstOrNull { it.builtinActionId == BuiltinActionId.RECONNECT }?.run()
    }

    fun connectAction() {
        actions.firstOrNull { it.builtinActionId == BuiltinActionId.CONNECT }?.run()
    }

    fun disconnectAction() {
        actions.firstOrNull { it.builtinActionId == BuiltinActionId.DISCONNECT }?.run()
    }

    // The status depends on both the environment state and the agent state, so the same
    // environment state can yield different banners.
    val status = getConnectionStatus(environmentState, agentState)
    // Absent or blank descriptions become null so that the default texts below apply; for example,
    // a description of "  " under Disconnected shows "Disconnected".
    val descriptionText: String? = description.description
        ?.localize(i18n)
        ?.takeUnless  { it.isBlank() }

    // The named statuses are matched first; any other status falls to the branch on its icon.
    when (status) {
        ConnectionStatus.NoAgent ->
            WarningMessage {
                Text(i18n.tr("The environment is in no agent mode. Some functionalities may not work properly."))
            }

        // Icon and status colour both use the foreground colour of the standard Inactive state,
        // not the colour carried by the status itself.
        ConnectionStatus.Disconnected ->
            Message(
                GenericImageKeys.Offline,
                EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
                statusColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current
            ) {
                MessageTextAndActions(descriptionText ?: i18n.tr("Disconnected")) {
                    disconnectedActions(i18n, actions)
                }
            }

        ConnectionStatus.Connecting ->
            ProgressMessage {
                MessageTextAndActions(descriptionText ?: i18n.tr("Connecting…")) {
                    connectingActions(i18n, actions)
                }
            }

        ConnectionStatus.Connected -> {}

        ConnectionStatus.Error -> {
            // Only an Error description carries a throwable; any other description type, or an
            // Error with a null error, takes the generic branch with troubleshooting.
            val error = (description as? EnvironmentDescription.Error)?.error
            if (error != null) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The error content's height may grow from 0 up to 32 units and no further.
                    val modifier = Modifier.heightIn(0.unit, 32.unit)
                    // Remembered with actions as key, the same restart reference is passed while
                    // the list is unchanged; a new list yields a new reference that searches that
                    // list.
                    ThrowableMessageContent(error, modifier, environmentViewModel, remember(actions) { ::restartAction })
                }
            } else {
                ErrorMessage {
                    Text(i18n.tr("Unknown connection error"))
                    GatewayTroubleshooting(osIntegrationManager, environmentViewModel)
                }
            }
        }
        else -> when (status.icon) {
            EnvironmentStateIcons.Active -> {}

            EnvironmentStateIcons.Error ->
                ErrorMessage {
                    EnvironmentStateInfo(status, description, pluginProvidedActions)
                }

            EnvironmentStateIcons.Hibernated ->
                Message(GenericImageKeys.ConnectionHibernated, status.color.current, statusColor = status.color.current) {
                    EnvironmentStateInfo(status, description, pluginProvidedActions)
                }

            EnvironmentStateIcons.Connecting ->
                ProgressMessage {
                    EnvironmentStateInfo(status, description, pluginProvidedActions)
                }

            EnvironmentStateIcons.Offline ->
                Message(GenericImageKeys.Offline, status.color.current, statusColor = status.color.current) {
                    EnvironmentStateInfo(status, description, pluginProvidedActions)
                }

            EnvironmentStateIcons.NoIcon ->
                Message(null, iconColor = status.color.current) {
                    EnvironmentStateInfo(status, description, pluginProvidedActions)
                }
        }
    }
}

@Composable
private fun EnvironmentStateInfo(
    status: ConnectionStatus,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
) {
    val i18n = LocalI18n.current

    val message = status.text.localize(i18n)
    // An action is offered only if it is not read-only, is enabled, is not a delimiter and suits
    // the environment view.
    val filteredActions = actions.filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }.toTypedArray()
    val localizedDescription = description.description?.localize(i18n)

    VerticalZebra(1.5.unit) {
        // Example: with three eligible actions they appear as links beside the message and the
        // description below; with four, message and description come first, then a divider and the
        // actions in a horizontal list.
        if (filteredActions.size <= 3) {
            MessageTextAndActions(message) {
                messageActions(filteredActions)
            }
            // A blank or absent description adds no text line.
            localizedDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
        } else {
            Text(message)
            localizedDescription?.takeIf { it.isNotBlank() }?.let { Text(it) }
            Divider()
            HorizontalActionsList {
                horizontalActions(filteredActions)
            }
        }
    }
}

/** Leaving the view drops any highlight, so it does not outlive the view. */
internal fun MutableState<HighlightTarget?>.clearHighlight() {
    value = null
}

/** The environment's image as the title icon, with a dot in the colour of its connection status at its bottom end. */
internal fun Image.environmentIcon(environmentState: RemoteEnvironmentViewState): @Composable (Modifier) -> Unit = { modifier ->
    Box(modifier.size(2.unit)) {
        Image(this@environmentIcon, modifier = Modifier.fillMaxSize())
        // Uses the same getConnectionStatus as the banner, so the dot's colour follows the
        // environment and agent state together.
        val status = getConnectionStatus(environmentState.environmentState, environmentState.agentState)
        // Drawn after the image, the 0.75-unit dot sits on top of it in the bottom end corner of
        // the 2-unit box.
        Box(Modifier.align(Alignment.BottomEnd).size(0.75.unit).background(status.color.current, CircleShape))
    }
}

/** A disconnected environment offers to connect: the first action with the builtin CONNECT id runs. */
@Composable
private fun RowScope.disconnectedActions(i18n: I18n, actions: List<ActionModel>) {
    // Keyed on actions, the click handler is rebuilt only when the list changes, and a click runs
    // nothing if no CONNECT action exists.
    Link(i18n.tr("Connect"), onClick = remember(actions) { { actions.firstOrNull { it.builtinActionId == BuiltinActionId.CONNECT }?.run() } })
}

/** A pending connection can be cancelled: the first action with the builtin DISCONNECT id runs. */
@Composable
private fun RowScope.connectingActions(i18n: I18n, actions: List<ActionModel>) {
    // As with Connect, a missing DISCONNECT action makes the click do nothing.
    Link(i18n.tr("Cancel"), onClick = remember(actions) { { actions.firstOrNull { it.builtinActionId == BuiltinActionId.DISCONNECT }?.run() } })
}

/** Each action as a link beside the message. */
@Composable
private fun RowScope.messageActions(actions: Array<ActionModel>) = actions.forEach { action ->
    Link(action.text, onClick = remember(action) { { action.run() } })
}

/** Each action as a link in the list under the message. */
@Composable
private fun RowScope.horizontalActions(actions: Array<ActionModel>) = messageActions(actions)
