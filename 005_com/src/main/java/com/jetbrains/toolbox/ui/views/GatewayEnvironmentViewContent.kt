/*
 * Renders the detail view of a remote development environment as a column of rows followed by a
 * tabbed area for tools, projects and settings. The invoke operator reads the environment state
 * and collects several StateFlows into Compose state, so a change in any of them recomposes the
 * view. The rows are ordered as editor settings, then environment actions, then plugin actions,
 * then a delete entry. Tools and Projects tabs appear only when the view config lists those tab
 * kinds, while Settings is always added. Two launched effects refresh the progress text on state
 * changes and may jump to the projects main screen after login.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.api.remoteDev.EnvironmentTabKind
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.LocalHighlightedElement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Builds nothing itself: the view models, flows, scope and mutable states all come from the
 * creator, so the selected tab and highlight target live in states shared with it.
 */
private class GatewayEnvironmentViewContent(
    private val toolsListViewModel: StateFlow<ToolsListViewModel?>,
    private val projectListViewModel: ProjectListViewModel,
    private val settingsModelStateFlow: StateFlow<SettingsViewModel?>,
    private val selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
    private val environmentViewModel: DevEnvironmentViewModel,
    private val scope: CoroutineScope,
    private val environmentState: State<RemoteEnvironmentViewState>,
    private val navigateBackOnLogin: Boolean,
    private val highlightedElement: MutableState<HighlightTarget?>,
    private val osIntegrationManager: OSIntegrationManager,
    private val selectedTab: MutableState<GatewayEnvironmentTab?>,
) {
    /**
     * Gathers every state it reads first, then emits the row column, the tab area and the effects,
     * in that order.
     */
    @Composable operator fun invoke(columnScope: ColumnScope) {
        val navigator = LocalNavigator.current
        val i18n = LocalI18n.current

        // Starts as the translated setup message and is replaced by the status callback in the
        // state-keyed effect below; remember keeps the latest text across recompositions.
        var progressStatus by remember  { mutableStateOf(i18n.tr("Setting up environment\u2026")) }
        var errorStatus by remember { mutableStateOf("") }

        val state = environmentState.value
        val agentState = state.agentState
        // Counts as loading while the agent is Connected or Connecting; the tabs use it only when
        // they have no content. For example, with the agent Connecting and no tools list, the
        // Tools tab shows the setup progress instead of the unavailable message.
        val isLoading = agentState == StandardAgentState.Connected || agentState == StandardAgentState.Connecting

        val toolsList = toolsListViewModel.collectAsState()
        val projects = projectListViewModel.state.collectAsState()

        val settingsModel = settingsModelStateFlow.collectAsState()

        val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()

        val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>

        // Wrapped on first composition from the highlight target held at that moment, then
        // provided to the tab area below.
        val highlightedElementState by remember { mutableStateOf(HighlightedElement(highlightedElement.value)) }

        val actions = environmentState.value.actions.collectAsState()
        // Keyed on the view model and i18n, so the StateFlow is rebuilt only when one of them
        // changes. Lazily starts the upstream flow on first collection, and the empty initial list
        // means no plugin rows appear until it emits.
        val pluginActions = remember(environmentViewModel, i18n) {
            flow(environmentViewModel.providePluginActions(i18n))
                .stateIn(scope, SharingStarted.Lazily, listOf())
        }
            .collectAsState()

        VerticalZebra(1.unit) {
            put(
                key = editorSettings,
                value = ZebraItem(EditorSettingsEntryWithChannelsView(environmentState, agentState, osIntegrationManager, environmentViewModel))
            )
            // The list may be null, hence the safe calls; each action becomes a row keyed by its
            // id, placed after editor settings and before the delete entry.
            if (actions.value?.isNotEmpty() == true) {
                actions.value?.forEachIndexed { index, item ->
                    put(
                        key = item.id,
                        ZebraItem(ProductActionItemView(item))
                    )
                }
            }
            // Plugin actions follow the environment actions and use the same id-keyed rows.
            if (pluginActions.value?.isNotEmpty() == true) {
                pluginActions.value?.forEachIndexed { index, item ->
                    put(
                        key = item.id,
                        ZebraItem(ProductActionItemView(item))
                    )
                }
            }
            put(
                key = deleteSettings,
                value = ZebraItem(DeleteEnvironmentEntryWithChannelsView(environmentViewModel, environmentState))
            )
        }

        // If the view config or its tab list is null, neither check below matches, so only the
        // Settings tab is built.
        val viewConfig = environmentViewModel.viewConfig

        // buildMap keeps insertion order, so the tabs come out as Tools, Projects, Settings, with
        // absent ones skipped.
        tabs = buildMap {
            if (viewConfig?.tabs?.any { it.kind == EnvironmentTabKind.TOOLS } == true) {
                put(
                    key = GatewayEnvironmentTab.Tools,
                    value = TabSwitchItemTitleImpl(i18n.tr("Tools"), null, null, null, false, false, PaddingValues()) {
                        ToolsListTabContent(isLoading, toolsList.value, progressStatus)
                    },
                )
            }
            if (viewConfig?.tabs?.any { it.kind == EnvironmentTabKind.PROJECTS } == true) {
                put(
                    key = GatewayEnvironmentTab.Projects,
                    value = TabSwitchItemTitleImpl(i18n.tr("Projects"), null, null, null, false, false, PaddingValues()) {
                        ProjectsListTabContent(projectListViewModel, highlightedElement, isLoading, projects.value, toolsList.value, progressStatus)
                    },
                )
            }
            put(
                key = GatewayEnvironmentTab.Settings,
                value = TabSwitchItemTitleImpl(i18n.tr("Settings"), null, null, null, false, false, PaddingValues()) {
                    SettingsTab(environmentViewModel, highlightedElement, settingsModel.value, selfUpdatesModel.value)
                },
            )
        }
        CompositionLocalProvider(LocalHighlightedElement provides highlightedElementState) {
            TabsContent(tabs, selectedTab, highlightedElement)
        }

        // Keyed on the state value, so each new environment state cancels the running call and
        // starts a fresh one that pushes progress and error text into the remembered variables.
        LaunchedEffect(state) {
            provideStatusProgress(environmentState.value, i18n, { progressStatus = it }, { errorStatus = it })
        }
        // Runs on first composition and whenever the flag changes, and navigates only if the flag
        // is set and the settings model reports a login at that moment. A later login with an
        // unchanged flag does not restart it.
        LaunchedEffect(navigateBackOnLogin) {
            if (navigateBackOnLogin == true && settingsModel.value?.isLoggedIn == true) {
                Section.PROJECTS.navigateToMainScreen(navigator)
            }
        }
    }

    companion object {
        @Composable
        private fun ProjectsListTabContent(
            projectListViewModel: ProjectListViewModel,
            highlightedElement: MutableState<HighlightTarget?>,
            isLoading: Boolean,
            projects: ProjectListViewState,
            toolsList: ToolsListViewModel?,
            progressStatus: String,
        ) {
            // Shows the project list once there are projects or a tools list is loaded. Example:
            // no projects, tools list null and not loading gives the unavailable view.
            val content = projects.isNotEmpty() || toolsList != null
            if (content) {
                val target = highlightedElement.value
                // Passes the highlight on only when it targets a project; any other kind of target
                // becomes null.
                RemoteProjectsList(projectListViewModel, if (target is HighlightedProject) target else null)
            } else if (isLoading) {
                SettingUpEnvironment(progressStatus)
            } else {
                ContentUnavailable()
            }
        }

        @Composable
        private fun ToolsListTabContent(isLoading: Boolean, toolsList: ToolsListViewModel?, progressStatus: String) {
            // Content here depends only on the tools list having arrived, so the non-null
            // assertion below relies on this check.
            val content = toolsList != null
            if (content) {
                ToolsList(toolsList!!, null, null, null, null, null, false)
            } else if (isLoading) {
                SettingUpEnvironment(progressStatus)
            } else {
                ContentUnavailable()
            }
        }

        @Composable
        private fun SettingsTab(
            environmentViewModel: DevEnvironmentViewModel,
            highlightedElement: MutableState<HighlightTarget?>,
            settingsModel: SettingsViewModel?,
            selfUpdatesModel: SelfUpdateViewModel?,
        ) {
            // The 400 delay is provided only to the settings list inside this block, not to the
            // other tabs.
            CompositionLocalProvider(value = LocalOnInputEventDelay provides 400L) {
                AppSettingsList(
                    environmentViewModel,
                    settingsModel,
                    selfUpdatesModel,
                    highlightedElement,
                    PaddingValues(
                        horizontal = 1.unit,
                        vertical = 1.5.unit,
                    ),
                )
            }
        }
    }
}
