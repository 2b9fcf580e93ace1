/*
 * Renders the body of the Gateway environment screen. It reads the agent state and several state
 * flows as Compose state, draws a header column, then builds a map of tabs from the environment's
 * view config and passes it to a tab switch layout. The caller owns the selected tab through a
 * MutableState, and the tab index is worked out from the map on each recomposition. Two remembered
 * effect blocks are started with LaunchedEffect, one keyed on the environment state value and one
 * on navigateBackOnLogin.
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
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.remoteDev.EnvironmentTabKind
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * The content of the column layout for the screen that displays the Gateway environment.
 *
 * @param toolsListViewModel the list of IDE Flavors to display
 * @param environmentViewModel the connected remote environment view model
 * @param selectedTab the currently selected tab (Tools, Projects or Settings)
 * @param environmentState current state of the remote environment (connected, disconnected, ...)
 * @param navigateBackOnLogin whether to navigate back after a successful login
 */
@Composable
private fun ColumnScope.gatewayViewContent(
    toolsListViewModel: StateFlow<PageLoadableList<IdeFlavorViewModel>>,
    projectListViewModel: ProjectListViewModel,
    settingsModelStateFlow: StateFlow<SettingsModel?>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdatesModel?>,
    environmentViewModel: DevEnvironmentViewModel,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    environmentState: State<RemoteEnvironmentViewState>,
    navigateBackOnLogin: Boolean,
    osIntegrationManager: OSIntegrationManager,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Both status holders are remembered, so they survive recomposition. The login effect receives
    // both, and only progressStatus is passed on to the Tools and Projects tabs.
    val progressStatus = remember { mutableStateOf(i18n.tr("Setting up environment…")) }
    val errorStatus = remember { mutableStateOf("") }
    val agentState = environmentState.value.agentState
    // The tabs get a loading flag that is true for both Connected and Connecting. Every other
    // agent state gives false.
    val isLoading =
        agentState == StandardAgentState.Connected || agentState == StandardAgentState.Connecting
    val toolsList = toolsListViewModel.collectAsState()
    val projects = projectListViewModel.state.collectAsState()
    val settingsModel = settingsModelStateFlow.collectAsState()
    val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()
    val actions =
        environmentState.value.actions.collectAsState()

    // The block is rebuilt only when the view model or i18n changes. Without remember, a new flow
    // would be built and collected from scratch on each recomposition.
    val pluginProvidedActions = remember(environmentViewModel, i18n) {
        pluginProvidedActionsBlock(environmentViewModel, i18n)
    }

    // The collection starts from an empty list, so the column body sees no plugin actions until
    // the flow emits.
    val pluginProvidedActionsState = flow(pluginProvidedActions).collectAsState(emptyList())

    SpacedColumn(1.unit) {
        gatewayViewColumnBody(
            environmentState,
            agentState,
            osIntegrationManager,
            environmentViewModel,
            actions,
            pluginProvidedActionsState,
            i18n
        )
    }

    // buildMap keeps insertion order, so the keys run Tools, Projects, Settings. This is why
    // indexOf on the keys matches positions in items.
    val tabs = buildMap {
        val viewConfig = environmentViewModel.viewConfig
        // With no view config, the map holds only the Settings tab.
        if (viewConfig != null) {
            val hasToolsTab = viewConfig.tabs.any { it.kind == EnvironmentTabKind.TOOLS }
            if (hasToolsTab) {
                put(
                    GatewayEnvironmentTab.Tools,
                    TabSwitchItemTitleImpl(i18n.tr("Tools"), null, null, null, false, false, PaddingValues()) {
                        toolsTabContent(isLoading, toolsList, progressStatus)
                    },
                )
            }
            val hasProjectsTab = viewConfig.tabs.any { it.kind == EnvironmentTabKind.PROJECTS }
            if (hasProjectsTab) {
                put(
                    GatewayEnvironmentTab.Projects,
                    TabSwitchItemTitleImpl(i18n.tr("Projects"), null, null, null, false, false, PaddingValues()) {
                        projectsTabContent(
                            projectListViewModel,
                            isLoading,
                            projects,
                            toolsList,
                            progressStatus
                        )
                    },
                )
            }
        }

        // Settings is added outside the view-config check, so it is present in every case.
        put(
            GatewayEnvironmentTab.Settings,
            TabSwitchItemTitleImpl(i18n.tr("Settings"), null, null, null, false, false, PaddingValues()) {
                settingsTabContent(environmentViewModel, settingsModel, selfUpdatesModel)
            },
        )
    }

    val items = tabs.values.toList()
    // Suppose the config lists only PROJECTS. The keys are then Projects and Settings: a stored
    // Tools selection falls back to index 0 (Projects), and Settings maps to index 1.
    val selectedTabIndex = if (tabs.containsKey(selectedTab.value)) {
        tabs.keys.indexOf(selectedTab.value)
    } else {
        0
    }

    TabSwitchLayout(body = {
        tabSwitchContent(items, selectedTabIndex, selectedTab, tabs)
    }) {
        tabSwitchFooter(items, selectedTabIndex)
    }

    val loginEffect = remember(environmentState, i18n) {
        loginStatusEffect(environmentState, i18n, progressStatus, errorStatus)
    }

    // The effect restarts each time the environment state value changes, cancelling the previous
    // run.
    LaunchedEffect(environmentState.value, loginEffect)

    // The block is rebuilt if the flag, the settings state or the navigator changes.
    val navigateBackEffect = remember(navigateBackOnLogin, settingsModel, navigator) {
        navigateBackOnLoginEffect(navigateBackOnLogin, settingsModel, navigator)
    }

    // Keyed on the flag, so a change to navigateBackOnLogin restarts the effect.
    LaunchedEffect(navigateBackOnLogin, navigateBackEffect)
}
