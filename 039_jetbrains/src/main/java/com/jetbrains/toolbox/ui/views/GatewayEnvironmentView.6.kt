/*
 * Builds the environment page from several state flows and the environment view model. The flows
 * are collected into Compose state on each composition, and the agent state is reduced to one
 * loading flag that the Tools and Projects tabs receive. The tabs are gathered into an ordered
 * map, and that map's order both draws the tab switch and turns a clicked index back into the
 * caller-owned selected tab. Two launched effects then follow environment state changes and the
 * navigate-back-on-login flag, sharing the progress and error text states held here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.remoteDev.EnvironmentTabKind
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Content of the environment page: header, tab switch with its tab content, and the
// effects that follow the environment state and the login navigation.
@Composable
fun ColumnScope.GatewayEnvironmentView(
    toolsListViewModel: StateFlow<Any?>,
    projectListViewModel: ProjectListViewModel,
    settingsModelStateFlow: StateFlow<Any?>,
    selfUpdatesModelStateFlow: StateFlow<Any?>,
    environmentViewModel: DevEnvironmentViewModel,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    environmentState: State<RemoteEnvironmentViewState>,
    navigateBackOnLogin: Boolean,
    osIntegrationManager: OSIntegrationManager
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Remembered so the text survives recomposition; it starts as the setup message and is passed
    // to both the Tools and Projects tabs, so whatever the state effect writes here is shown by
    // either tab.
    val progressStatus = remember { mutableStateOf(i18n.tr("Setting up environment…")) }
    // Starts empty; in this function it is only handed to the state effect.
    val errorStatus = remember { mutableStateOf("") }
    // Tab + tab view model state
    val agentState = environmentState.value.agentState
    // The flag is true while the agent is Connected as well as Connecting; any other agent state
    // turns it off.
    val isLoading = agentState == StandardAgentState.Connected ||
            agentState == StandardAgentState.Connecting
    val toolsList = toolsListViewModel.collectAsState()
    val projects = projectListViewModel.state.collectAsState()
    val settingsModel = settingsModelStateFlow.collectAsState()
    val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()
    val actions = environmentState.value.actions.collectAsState()
    // The flow emits one list from getActions; until that emission is collected the value is an
    // empty list, so the header first renders without plugin actions.
    val pluginProvidedActions = flow<List<ActionModel>> {
        emit(environmentViewModel.getActions(i18n))
    }.collectAsState(emptyList())
    
    // Scrolling content
    VerticalZebra(
        spacing = 1.unit,
        content = {
            // Header and status
            GatewayEnvironmentView(
                environmentState = environmentState,
                agentState = agentState,
                actions = actions.value,
                pluginProvidedActions = pluginProvidedActions.value,
                i18n = i18n,
                osIntegrationManager = osIntegrationManager,
                environmentViewModel = environmentViewModel
            )
        }
    )
    
    // Tabs
    val viewConfig = environmentViewModel.viewConfig
    val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl> = buildMap {
        // A tab is added only when the view config is present and lists a tab of that kind; a null
        // config leaves out both Tools and Projects.
        if (viewConfig != null && viewConfig.tabs.any { it.kind == EnvironmentTabKind.TOOLS }) {
            put(
                GatewayEnvironmentTab.Tools,
                TabSwitchItemTitleImpl(
                    text = i18n.tr("Tools"),
                    addSpaceBetweenBadgeAndText = false,
                    contentPadding = PaddingValues(),
                    content = {
                        GatewayToolboxEnvironment(toolsListViewModel = toolsList, isLoading = isLoading, loadingStatus = progressStatus)
                    }
                )
            )
        }
        if (viewConfig != null && viewConfig.tabs.any { it.kind == EnvironmentTabKind.PROJECTS }) {
            put(
                GatewayEnvironmentTab.Projects,
                TabSwitchItemTitleImpl(
                    text = i18n.tr("Projects"),
                    addSpaceBetweenBadgeAndText = false,
                    contentPadding = PaddingValues(),
                    content = {
                        GatewayProjectList(projectListViewModel = projectListViewModel, isLoading = isLoading, projects = projects, loadingStatus = progressStatus, toolsListViewModel = toolsList)
                    }
                )
            )
        }
        // Settings is added unconditionally, so the map is never empty and index 0 below always
        // exists.
        put(
            GatewayEnvironmentTab.Settings,
            TabSwitchItemTitleImpl(
                text = i18n.tr("Settings"),
                addSpaceBetweenBadgeAndText = false,
                contentPadding = PaddingValues(),
                content = {
                    GatewayEnvironmentSettings(environmentViewModel = environmentViewModel, settingsModel = settingsModel, selfUpdatesModel = selfUpdatesModel)
                }
            )
        )
    }
    val items = tabs.values.toList()
    // buildMap keeps insertion order (Tools, Projects, Settings). For example, with a config
    // listing only PROJECTS the keys are Projects and Settings: a selected Settings gives index 1,
    // while a selected Tools is absent and falls back to 0, which is Projects.
    val selectedTabIndex = if (tabs.containsKey(selectedTab.value)) {
        tabs.keys.indexOf(selectedTab.value)
    } else {
        0
    }
    TabSwitchLayout(
        header = {
            TabSwitch(items = items, selectedTabIndex = selectedTabIndex, onTabSelect = { selectedTab.value = tabs.keys.toList()[it] })
        }
    ) {
        // Only the selected tab's content is composed; the others are not composed in this pass.
        items[selectedTabIndex].content()
    }
    
    // Keyed on the state value, so each change cancels the running effect and starts a new one for
    // the new state.
    LaunchedEffect(environmentState.value) {
        GatewayEnvironmentViewStateEffect(
            environmentState = environmentState,
            i18n = i18n,
            progressStatus = progressStatus,
            errorStatus = errorStatus
        )
    }
    
    // Runs again only when the flag itself changes, not on every settings update.
    LaunchedEffect(navigateBackOnLogin) {
        GatewayEnvironmentViewNavigateBackOnLogin(
            navigateBackOnLogin = navigateBackOnLogin,
            settingsModel = settingsModel,
            navigator = navigator
        )
    }
}
