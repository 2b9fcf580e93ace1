/*
 * Builds the Compose body of a remote environment page: a header with the connection-state message
 * and an optional low-resources warning, then a tab switcher. GatewayContent turns the view
 * models' StateFlows into Compose state, so each tab body recomposes when tools, projects or
 * settings change. The tab map is rebuilt on every composition from the environment's view config.
 * Two LaunchedEffects run beside the UI: one copies the environment description into the progress
 * text that loading tabs show, and the other waits for an automatic login before navigating back.
 * The caller owns the selected tab and the highlight target, and this code writes both when the
 * user switches tabs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.Link
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.remoteDev.EnvironmentTabKind
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.LocalHighlightedElement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.LocalOnInputEventDelay

/** The environment page's content: its state message, then the Tools, Projects and Settings tabs. */
@Composable
internal fun ColumnScope.GatewayContent(
  toolsListViewModel: StateFlow<ToolsListViewModel?>,
  projectListViewModel: ProjectListViewModel,
  settingsModelStateFlow: StateFlow<SettingsViewModel?>,
  selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
  environmentViewModel: DevEnvironmentViewModel,
  environmentState: RemoteEnvironmentViewState,
  navigateBackOnLogin: Boolean,
  highlightedElement: MutableState<HighlightTarget?>,
  osIntegrationManager: OSIntegrationManager,
  selectedTab: MutableState<GatewayEnvironmentTab>
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  var progressStatus = remember { mutableStateOf(i18n.tr("Setting up environment…")) }
  val errorStatus = remember { mutableStateOf("") }

  val agentState = environmentState.agentState
  // Only these two agent states count as loading. In any other state, a tab with no data shows
  // ContentUnavailable instead of the setup progress.
  val isLoading = agentState == StandardAgentState.Connected || agentState == StandardAgentState.Connecting
  val toolsList = toolsListViewModel.collectAsState()
  val projects = projectListViewModel.state.collectAsState()
  val settingsModel = settingsModelStateFlow.collectAsState()
  val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()
  // The remember call has no key, so this is built once, from the highlight target present at
  // first composition. Its value is what LocalHighlightedElement later provides to the tabs.
  val highlightedElementState = remember { mutableStateOf(HighlightedElement(highlightedElement.value)) }
  val actions = environmentState.actions.collectAsState()
  // Wrapping the call in flow defers the suspend lookup of plugin features until collection
  // starts. Until the first list arrives, the collected state holds emptyList, so the header
  // starts with no plugin actions.
  val pluginProvidedActions = flow<List<ActionModel>> {
    emitAll(environmentViewModel.pluginProvidedActionsFlow(i18n))
  }.collectAsState(emptyList())

  @Composable
  fun ProjectsListTabContent() {
    // The Projects tab counts as available once the tools list has arrived, even with zero
    // projects. The safe cast passes null to RemoteProjectsList unless the current highlight is a
    // HighlightedProject.
    val isAvailable = projects.value.isNotEmpty() || toolsList.value != null
    if (isAvailable) {
      RemoteProjectsList(projectListViewModel, highlightedElement.value as? HighlightedProject)
    } else if (isLoading) {
      SettingUpEnvironment(progressStatus.value)
    } else {
      ContentUnavailable()
    }
  }

  @Composable
  fun ToolsListTabContent() {
    // Tools depend only on the tools view model. A null value means it has not been produced yet,
    // which is why the non-null assertion below is only reached after this check.
    val isAvailable = toolsList.value != null
    if (isAvailable) {
      ToolsList(toolsList.value!!, showHeader = false)
    } else if (isLoading) {
      SettingUpEnvironment(progressStatus.value)
    } else {
      ContentUnavailable()
    }
  }

  @Composable
  fun SettingsTab() {
    // Only the Settings tab gets this input-event delay value. Tools and Projects use whatever the
    // enclosing composition provides.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
      AppSettingsList(
        environmentViewModel,
        settingsModel.value,
        selfUpdatesModel.value,
        highlightedElement,
        PaddingValues(1.unit, 1.5.unit)
      )
    }
  }

  VerticalZebra(1.unit) {
    gatewayPageContentScaffold(
      environmentState,
      agentState,
      osIntegrationManager,
      environmentViewModel,
      actions.value,
      pluginProvidedActions.value,
      i18n
    )
  }

  val viewConfig = environmentViewModel.viewConfig
  // Tools and Projects tabs appear only when the view config declares them; Settings is always present
  val tabs = buildMap<GatewayEnvironmentTab, TabSwitchItemTitleImpl> {
    // A null viewConfig fails both checks, leaving Settings as the only tab. buildMap keeps
    // insertion order, so the tab order is Tools, Projects, Settings, and tabSwitcherContent maps
    // indices through that same order.
    if (viewConfig?.tabs?.any { it.kind == EnvironmentTabKind.TOOLS } == true) {
      put(GatewayEnvironmentTab.Tools, TabSwitchItemTitleImpl(i18n.tr("Tools"), closable = false, contentPadding = PaddingValues(), content = {
        ToolsListTabContent()
      }))
    }
    if (viewConfig?.tabs?.any { it.kind == EnvironmentTabKind.PROJECTS } == true) {
      put(GatewayEnvironmentTab.Projects, TabSwitchItemTitleImpl(i18n.tr("Projects"), closable = false, contentPadding = PaddingValues(), content = {
        ProjectsListTabContent()
      }))
    }
    put(GatewayEnvironmentTab.Settings, TabSwitchItemTitleImpl(i18n.tr("Settings"), closable = false, scrollable = false, contentPadding = PaddingValues(), content = {
      SettingsTab()
    }))
  }
  // The provided value comes from highlightedElementState, not directly from the
  // highlightedElement parameter.
  CompositionLocalProvider(
    LocalHighlightedElement provides highlightedElementState.value
  ) {
    tabSwitcherContent(tabs, selectedTab, highlightedElement)
  }

  // Keyed on environmentState, so a new state object cancels this effect and runs it again. Each
  // run reads the description once, at that moment.
  LaunchedEffect(environmentState) {
    environmentState.setupEffect(i18n, progressStatus, errorStatus)
  }
  // Keyed on the flag, so it runs once for the life of this composition.
  LaunchedEffect(navigateBackOnLogin) {
    navigateBackOnLoginEffect(navigateBackOnLogin, settingsModel, navigator)
  }
}

/**
 * The head of the environment page: the message of its connection state (at most 32 units tall) and, while the host has fewer
 * resources than the tools need, the low-resources warning: its title joined with the first description line, the other lines
 * indented below, and its link.
 */
@Composable
private fun gatewayPageContentScaffold(
  environmentState: RemoteEnvironmentViewState,
  agentState: AgentState,
  osIntegrationManager: OSIntegrationManager,
  environmentViewModel: DevEnvironmentViewModel,
  actions: List<ActionModel>,
  pluginProvidedActions: List<ActionModel>,
  i18n: I18n,
) {
  // Caps the state message at 32 units tall, so a long message cannot push the tabs down without
  // limit.
  Row(Modifier.heightIn(0.unit, 32.unit)) {
    EnvironmentStateMessage(
      environmentState.environmentState, agentState, environmentState.description, actions, pluginProvidedActions, osIntegrationManager, environmentViewModel
    )
  }
  val warning = environmentState.lowResourcesWarning
  DynamicWarningMessage(warning != null) {
    // The null check is repeated inside the lambda because warning is a nullable local that the
    // lambda captures.
    if (warning != null) Column {
      // Example: title "Low memory" with description ["Needs 8 GB", "Has 4 GB"] renders "Low
      // memory. Needs 8 GB", then "Has 4 GB" indented below. With a null title, only the first
      // description line appears here.
      Text(listOfNotNull(warning.title, warning.description.firstOrNull()).joinToString(". ") { it.localize(i18n) })
      Column(Modifier.padding(start = 1.unit)) {
        // drop(1) skips the line already joined to the title. A description with zero or one line
        // leaves this column empty.
        warning.description.drop(1).forEach { Text(it.localize(i18n)) }
      }
      // The link is shown only when the warning has an infoLink.
      warning.infoLink?.let { Link(i18n.tr("Learn more"), url = it) }
    }
  }
}

/** The tabs, showing the selected one (the first when it is not among them); switching tabs drops any highlight. */
@Composable
private fun tabSwitcherContent(
  tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
  selectedTab: MutableState<GatewayEnvironmentTab>,
  highlightedElement: MutableState<HighlightTarget?>,
) {
  TabSwitch(
    tabs.values.toList(),
    selectedTabIndex = tabs.keys.indexOf(selectedTab.value).coerceAtLeast(0),
    onSwitch = { index, _ ->
      selectedTab.value = tabs.keys.elementAt(index)
      highlightedElement.clearHighlight()
    },
  )
}

/** Shows the environment's progress text as the setup status, and keeps its error text. */
private fun RemoteEnvironmentViewState.setupEffect(i18n: I18n, progressStatus: MutableState<String>, errorStatus: MutableState<String>) {
  // A General description changes neither state, so the last progress text remains on screen.
  when (val description = description) {
    is EnvironmentDescription.Progress -> progressStatus.value = description.description.localize(i18n)
    is EnvironmentDescription.Error -> errorStatus.value = description.error.message ?: description.error.toString()
    is EnvironmentDescription.General -> {}
  }
}

/** With [navigateBackOnLogin], goes back once the user is logged in automatically. */
private suspend fun navigateBackOnLoginEffect(navigateBackOnLogin: Boolean, settingsModel: State<SettingsViewModel?>, navigator: Navigator) {
  if (!navigateBackOnLogin) return
  // snapshotFlow emits again whenever settingsModel.value changes, and filterNotNull waits until
  // accounts exist. flatMapLatest follows only the newest accounts' loggedInAutomatically, and
  // first suspends until that flow emits its first value.
  snapshotFlow { settingsModel.value?.accounts }.filterNotNull().flatMapLatest { it.loggedInAutomatically }.first()
  // Reached only after first returns. If the effect is cancelled before that, no navigation
  // happens.
  navigator.back()
}

/** The actions the environment's plugin adds (its WithPluginProvidedActions feature); none without that feature. */
private suspend fun DevEnvironmentViewModel.pluginProvidedActionsFlow(i18n: I18n): Flow<List<ActionModel>> =
  getFeatures().filterIsInstance<DevEnvironmentFeature.WithPluginProvidedActions>().firstOrNull()
    ?.actions?.map { actions -> actions.map { ActionModel.fromActionDescription(it, i18n) } }
    ?: flowOf(emptyList())
