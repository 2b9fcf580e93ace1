package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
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

internal class GatewayEnvironmentViewColumnContent(
  private val toolsListViewModel: StateFlow<ToolsListViewModel?>,
  private val projectListViewModel: ProjectListViewModel,
  private val settingsModelStateFlow: StateFlow<SettingsViewModel?>,
  private val selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
  private val environmentViewModel: DevEnvironmentViewModel,
  private val environmentState: State<RemoteEnvironmentViewState>,
  private val navigateBackOnLogin: Boolean,
  private val highlightedElement: MutableState<HighlightTarget>,
  private val osIntegrationManager: OSIntegrationManager,
  private val selectedTab: MutableState<GatewayEnvironmentTab>
) {
  @Composable
  operator fun ColumnScope.invoke() {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Holds the initial setup text until setupEffect writes progress into it; it survives
    // recomposition.
    var progressStatus = remember { mutableStateOf(i18n.tr("Setting up environment…")) }
    val errorStatus = remember { mutableStateOf("") }

    val agentState = environmentState.value.agentState
    // Connecting and Connected both count as loading, so a connected agent whose lists have not
    // arrived yet shows setup progress, not the unavailable view.
    val isLoading = agentState == StandardAgentState.Connected || agentState == StandardAgentState.Connecting
    val toolsList = toolsListViewModel.collectAsState()
    val projects = projectListViewModel.state.collectAsState()
    val settingsModel = settingsModelStateFlow.collectAsState()
    val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()
    // Built once from the first highlight target, so later writes to highlightedElement do not
    // replace this wrapper.
    val highlightedElementState = remember { mutableStateOf(HighlightedElement(highlightedElement.value)) }
    val actions = environmentState.value.actions.collectAsState()
    // Tabs read an empty list until the plugin flow emits its first value.
    val pluginProvidedActions = flow<List<ActionModel>> {
      emitAll(environmentViewModel.pluginProvidedActionsFlow(i18n))
    }.collectAsState(emptyList())

    @Composable
    fun ProjectsListTabContent() {
      // A loaded tools list is enough to show the projects list, even when it has no projects.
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
      // Settings controls get a 400 ms input event delay.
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
        environmentState.value,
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
      // A null view config or null tabs list leaves this tab out.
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
      put(GatewayEnvironmentTab.Settings, TabSwitchItemTitleImpl(i18n.tr("Settings"), closable = false, contentPadding = PaddingValues(), content = {
        SettingsTab()
      }))
    }
    CompositionLocalProvider(
      LocalHighlightedElement provides highlightedElementState.value
    ) {
      tabSwitcherContent(tabs, selectedTab, highlightedElement)
    }

    // Restarts whenever the environment state value changes, cancelling the previous setup effect
    // and reusing the same status holders.
    LaunchedEffect(environmentState.value) {
      environmentState.value.setupEffect(i18n, progressStatus, errorStatus)
    }
    // Keyed on a constructor value, so it runs once for the life of this composition.
    LaunchedEffect(navigateBackOnLogin) {
      navigateBackOnLoginEffect(navigateBackOnLogin, settingsModel, navigator)
    }
  }
}
