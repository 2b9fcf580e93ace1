/*
 * Renders the screen for one remote development environment and the status messages shown inside
 * it. GatewayEnvironmentView collects the environment view model's state, cleans up its action
 * list for the title bar, optionally provides an island color, and hands everything to GatewayView
 * with gatewayContent as the body. The other composables are pieces that screen can use: a
 * centered loader, a placeholder for missing content, a dialog that changes the deploy target's
 * operating system, and a status banner. The banner picks its look from the agent state when the
 * environment is reachable and Active, and from the connection status icon otherwise.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects as LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.HorizontalActionsList
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.ProgressMessage
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated as ConnectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.offline as Offline
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.DefaultTabHeight
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The default highlightedElement is remembered in this composition only, and the DisposableEffect
 * below clears it when the view leaves composition, including when the caller passes in its own
 * state.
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
  scope: CoroutineScope,
  highlightedElement: MutableState<HighlightTarget?> = remember { mutableStateOf<HighlightTarget?>(null) },
  navigateBackOnLogin: Boolean = false,
) {
  val state by environmentViewModel.state.collectAsState()
  // actions is a flow held inside state, so it is collected again each time a new state arrives.
  val actions by state.actions.collectAsState()
  // Drop delimiters at the start and repeated delimiters
  val actionModels = actions.filter { !it.parentDuplicate && it.suitableForEnvironmentView }.fold(listOf<ActionModel>()) { acc, current ->
    val last = acc.lastOrNull()
    // Worked example: after filtering, [D, A, D, D, B, D] (D a delimiter) gives [A, D, B, D]. The
    // first D is dropped because acc is empty, and the fourth because the last kept item is a
    // delimiter. The trailing D stays, since only the item before is checked.
    when {
      (last == null || last.delimiter) && current.delimiter -> acc
      else -> acc + current
    }
  }

  // LocalIslandColor is only overridden when background effects are on; otherwise the array is
  // empty and descendants keep the outer value.
  val providedValues = if (LocalUseBackgroundEffects.current) {
    listOf(LocalIslandColor provides state.islandColors.asCrystalThemeColor())
  } else {
    emptyList()
  }
  CompositionLocalProvider(
    *providedValues.toTypedArray()
  ) {
    // iconResolver is null when the state has no icon, so the title then draws no environment
    // icon.
    val title = ViewTitle(
      state.name.notr(),
      editable = true,
      editCallback = environmentViewModel.renameCallback,
      iconResolver = state.icon?.let { icon -> { environmentIcon(icon, state) } },
      actions = actionModels,
    )
    GatewayView(
      title,
      backgroundColors = state.backgroundColors,
      content = {
        gatewayContent(
          toolsListViewModel = toolsListViewModel,
          projectListViewModel = projectListViewModel,
          settingsModelStateFlow = settingsModelStateFlow,
          selfUpdatesModelStateFlow = selfUpdatesModelStateFlow,
          environmentViewModel = environmentViewModel,
          environmentState = state,
          scope = scope,
          navigateBackOnLogin = navigateBackOnLogin,
          highlightedElement = highlightedElement,
          selectedTab = selectedTab,
          osIntegrationManager = osIntegrationManager
        )
      }
    )
  }

  // Keyed on Unit, this effect is set up once per entry into composition and runs its onDispose
  // only when the view is removed.
  DisposableEffect(Unit) {
    onDispose {
      highlightedElement.value = null
    }
  }
}

@Composable
internal fun SettingUpEnvironment(status: String) {
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // The loader is padded at the bottom by DefaultTabHeight, so its center sits that much above
    // the box's center.
    Loader(Modifier.padding(bottom = DefaultTabHeight)) {
      SecondaryText(status)
    }
  }
}

@Composable
internal fun ContentUnavailable() {
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    val i18n = LocalI18n.current
    SecondaryText(i18n.tr("Content unavailable. Try to reconnect"))
  }
}

/**
 * Nothing is rendered when currentDeployTarget is null. The Select writes straight into that
 * mutable target, so choices take effect at once; Cancel restores the value captured on first
 * composition.
 */
@Composable
internal fun DialogChangeOS(onDismiss: () -> Unit = {}, deployable: DevEnvironmentFeature.Deployable) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val osTargets = listOf(
    SelectItem("Automatic detection", DeploymentTarget.AUTO),
    SelectItem("Windows", DeploymentTarget.WINDOWS),
    SelectItem("MacOS", DeploymentTarget.MACOS),
    SelectItem("Linux", DeploymentTarget.LINUX)
  )
  deployable.currentDeployTarget?.let { modifiableDeployTarget ->
    val os by modifiableDeployTarget.collectAsState()
    // remember keeps the value seen on first composition, so later selections do not move this
    // restore point.
    val initialValue = remember { modifiableDeployTarget.value }
    Dialog(
      title = "Connect",
      onConfirm = {
        deployable.redeploy(true)
        navigator.back()
        onDismiss()
      },
      cancelText = "Cancel",
      onCancel = {
        modifiableDeployTarget.value = initialValue
        onDismiss()
      },
      content = {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start,) {
          Text(
            i18n.tr("Change target operating system"),
            modifier = Modifier.padding(bottom = 2.unit),
            style = TextStyle(fontWeight = FontWeight.Bold)
          )
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
          ) {
            Text(text = "Operating system:", modifier = Modifier.padding(end = 1.unit))
            Select(items = osTargets, selected = os, onSelect = { value ->
              modifiableDeployTarget.value = value
            })
          }
        }
      }
    )
  }
}

/**
 * actions are searched for built-in commands by their display text, while pluginProvidedActions
 * are only shown as buttons in the non-Active branch.
 */
@Composable
internal fun EnvironmentStateMessage(
  environmentState: RemoteEnvironmentState,
  agentState: AgentState,
  description: EnvironmentDescription,
  actions: List<ActionModel>,
  pluginProvidedActions: List<ActionModel>
) {
  // Each helper runs the first action whose text matches exactly; if none matches, the click does
  // nothing.
  fun restartAction() {
    actions.firstOrNull { it.text == "Reconnect" }?.run()
  }

  fun connectAction() {
    actions.firstOrNull { it.text == "Connect" }?.run()
  }

  fun disconnectAction() {
    actions.firstOrNull { it.text == "Disconnect" }?.run()
  }

  val i18n = LocalI18n.current
  // Both checks must hold: an environment that is Active but not reachable, or reachable but in
  // another state, falls through to the connection status branch.
  if (environmentState.isReachable && environmentState == StandardRemoteEnvironmentState.Active) {
    // A blank description counts as absent, so the default text such as "Disconnected" is shown
    // instead.
    val desc = description.description?.localize(i18n)?.takeIf { it.isNotBlank() }
    when (agentState) {
      StandardAgentState.NoAgent -> {
        WarningMessage {
          Text(i18n.tr("The environment is in no agent mode. Some functionalities may not work properly."))
        }
      }

      StandardAgentState.Disconnected -> {
        Message(
          icon = Gateway.Offline,
          iconColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
          color = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor().current,
          content = {
            MessageTextAndActions(desc ?: i18n.tr("Disconnected")) {
              messageActions(i18n) { connectAction() }
            }
          },
        )
      }

      StandardAgentState.Connecting -> {
        ProgressMessage {
          MessageTextAndActions(desc ?: i18n.tr("Connecting…")) {
            connectingActions(i18n) { disconnectAction() }
          }
        }
      }

      // A connected agent needs no banner, so nothing is drawn.
      StandardAgentState.Connected -> {
      }

      StandardAgentState.Error -> {
        // The throwable is only taken from an Error description. Any other description kind, or an
        // Error without a throwable, gives the generic message.
        val throwable = (description as? EnvironmentDescription.Error)?.error
        if (throwable != null) {
          // The error view may grow up to 32 units tall. Its retry callback runs the "Reconnect"
          // action.
          GatewayThrowableInfo(throwable, Modifier.heightIn(0.unit, 32.unit), ::restartAction)
        } else {
          ErrorMessage {
            Text(i18n.tr("Unknown connection error"))
          }
        }
      }
    }
  } else {
    // The status combines the environment state with the agent state and supplies the icon, color
    // and text used in every case below.
    val status = environmentState.getConnectionStatus(agentState)
    when (status.icon) {
      // The Active icon shows no message here.
      EnvironmentStateIcons.Active -> {
      }
      EnvironmentStateIcons.Error -> {
        ErrorMessage {
          EnvironmentStateInfo(status, description, pluginProvidedActions)
        }
      }
      EnvironmentStateIcons.Hibernated -> {
        Message(
          icon = Gateway.ConnectionHibernated,
          iconColor = status.color.current,
          color = status.color.current,
          content = {
            EnvironmentStateInfo(status, description, pluginProvidedActions)
          },
        )
      }
      EnvironmentStateIcons.Connecting -> {
        ProgressMessage {
          EnvironmentStateInfo(status, description, pluginProvidedActions)
        }
      }
      EnvironmentStateIcons.Offline -> {
        Message(
          icon = Gateway.Offline,
          iconColor = status.color.current,
          color = status.color.current,
          content = {
            EnvironmentStateInfo(status, description, pluginProvidedActions)
          }
        )
      }
      // Unlike the other Message cases, no icon and no iconColor are given.
      EnvironmentStateIcons.NoIcon -> {
        Message(
          icon = null,
          color = status.color.current,
          content = {
            EnvironmentStateInfo(status, description, pluginProvidedActions)
          }
        )
      }
    }
  }
}

/**
 * Builds the message text, the optional description and the action buttons shared by all
 * non-Active status banners.
 */
@Composable
private fun EnvironmentStateInfo(status: ConnectionStatus, description: EnvironmentDescription, actions: List<ActionModel>) {
  val i18n = LocalI18n.current
  val message = status.text.localize(i18n)
  // Read-only, disabled, delimiter and unsuitable actions are removed; the count that decides the
  // layout is taken after this filter.
  val filteredActions = actions.filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }.toTypedArray()
  val localizedDescription = description.description?.localize(i18n)
  VerticalZebra(gap = 1.5.unit) {
    // Few actions fit next to the message, more go into a separate list
    if (filteredActions.size <= 3) {
      // With three or fewer actions they sit beside the message, e.g. three buttons inline. A
      // fourth action moves them all into the list below the divider.
      MessageTextAndActions(message) {
        filteredActionsButtons(actions = filteredActions)
      }
      // A null or blank description is left out in both layouts.
      if (!localizedDescription.isNullOrBlank()) {
        Text(localizedDescription)
      }
    } else {
      Text(message)
      if (!localizedDescription.isNullOrBlank()) {
        Text(localizedDescription)
      }
      // The divider separates the text from the action list only in the many-actions layout.
      Divider()
      HorizontalActionsList {
        filteredActionsList(actions = filteredActions)
      }
    }
  }
}
