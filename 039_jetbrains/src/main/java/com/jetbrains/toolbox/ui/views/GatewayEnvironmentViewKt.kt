/*
 * Composable pieces for an environment view with tools, projects and settings tabs, plus a tab row
 * that turns a clicked index into the selected tab. The projects and settings panes wrap their
 * bodies in an Island with zero padding, while the tools pane renders its content directly. The
 * content composables pick one of three views: data if any exists, a setup-progress status while
 * loading, or an unavailable placeholder. The private extension properties unwrap the shared State
 * holders, so reads happen during composition and trigger recomposition when the values change.
 * The tab selection is written into a MutableState that the caller owns and shares.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit

@Composable
private fun ToolsTabPane(
    isLoading: Boolean,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    // Unlike the other two panes, this one adds no Island wrapper, so the tools content draws
    // without the island container.
    ToolsListTabContent(
        isLoading = isLoading,
        toolsList = toolsList,
        progressStatus = progressStatus
    )
}

@Composable
private fun ProjectsTabPane(
    projectListViewModel: ProjectListViewModel,
    isLoading: Boolean,
    projects: State<ProjectListViewState>,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    // PaddingValues() with no arguments is zero on every side, so the island adds no inner spacing
    // around the body.
    Island(contentPadding = PaddingValues()) {
        ProjectsTabBody(
            projectListViewModel = projectListViewModel,
            isLoading = isLoading,
            projects = projects,
            toolsList = toolsList,
            progressStatus = progressStatus
        )
    }
}

@Composable
private fun SettingsTabPane(
    environmentViewModel: DevEnvironmentViewModel,
    settingsModel: State<SettingsViewModel?>,
    selfUpdatesModel: State<SelfUpdateViewModel?>
) {
    Island(contentPadding = PaddingValues()) {
        SettingsTabBody(
            environmentViewModel = environmentViewModel,
            settingsModel = settingsModel,
            selfUpdatesModel = selfUpdatesModel
        )
    }
}


/**
 * Maps a tab-row index to a key by the map's key iteration order. The tab items must follow that
 * same order, or a click would select a different tab than the one shown.
 */
private fun onTabSelected(
    selectedTab: MutableState<GatewayEnvironmentTab?>,
    tabs: Map<GatewayEnvironmentTab, DropDownItemData>,
    index: Int,
    @Suppress("UNUSED_PARAMETER") eventGenerator: EventGenerator
) {
    // elementAtOrNull yields null for a negative or too-large index, and the early return then
    // leaves the selection unchanged. For example, index 5 with three tabs does nothing.
    selectedTab.value = tabs.keys.elementAtOrNull(index) ?: return
}

@Composable
private fun TabRow(
    items: List<TabSwitchItemData>,
    selectedTabIndex: Int,
    selectedTab: MutableState<GatewayEnvironmentTab?>,
    tabs: Map<GatewayEnvironmentTab, DropDownItemData>,
    thisIsland: BoxScope
) {
    // Keyed on selectedTab and tabs, so the same lambda instance survives recompositions. A new
    // lambda, capturing the new map, is built only when either key changes.
    val onTab: (Int, EventGenerator) -> Unit = remember(selectedTab, tabs) {
        { index, eventGenerator ->
            onTabSelected(
                selectedTab = selectedTab,
                tabs = tabs,
                index = index,
                eventGenerator = eventGenerator
            )
        }
    }
    // The highlighted index comes from the caller separately from selectedTab, so the caller keeps
    // the two consistent.
    TabSwitchTabRow(
        tabs = items,
        selectedTab = selectedTabIndex,
        onTab = onTab,
        modifier = Modifier.fillMaxWidth(),
        gap = 0.unit,
        height = 3.25.unit,
    )
}

// Readers and writers for the state-backed properties of the environment view.
private val State<String>.progressStatusValue: String
    get() = value

private var MutableState<String>.progressStatus: String
    get() = value
    set(v) { value = v }

/**
 * Same getter and setter as progressStatus on the same receiver type; only the name differs.
 */
private var MutableState<String>.errorStatus: String
    get() = value
    set(v) { value = v }

private val State<ToolsListViewModel?>.toolsListValue: ToolsListViewModel?
    get() = value

private val State<ProjectListViewState>.projectsValue: ProjectListViewState
    get() = value

private val State<SettingsViewModel?>.settingsModelValue: SettingsViewModel?
    get() = value

private val State<SelfUpdateViewModel?>.selfUpdatesValue: SelfUpdateViewModel?
    get() = value

private val State<List<ActionModel>>.actionsValue: List<ActionModel>
    get() = value

private val State<List<ActionModel>>.pluginProvidedActionsValue: List<ActionModel>
    get() = value

@Composable
private fun ProjectsListTabContent(
    projectListViewModel: ProjectListViewModel,
    isLoading: Boolean,
    projects: State<ProjectListViewState>,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    // Either non-empty projects or a present tools list counts as content. For example, empty
    // projects with a non-null tools list still shows RemoteProjectsList, even while loading.
    val hasAvailableContent = projects.projectsValue.isNotEmpty() || toolsList.toolsListValue != null
    when {
        hasAvailableContent -> RemoteProjectsList(projectListViewModel)
        // Reached only when there is no content, so the progress text shows only before any data
        // arrives.
        isLoading -> {
            SettingUpEnvironment(status = progressStatus.progressStatusValue)
        }
        else -> {
            ContentUnavailable()
        }
    }
}

@Composable
private fun ToolsListTabContent(
    isLoading: Boolean,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    when {
        toolsList.toolsListValue != null -> {
            // A non-null tools list is shown without its header whatever isLoading says, so loaded
            // data takes priority over the progress view.
            ToolsList(toolsList.toolsListValue!!, showHeader = false)
        }
        isLoading -> {
            SettingUpEnvironment(status = progressStatus.progressStatusValue)
        }
        else -> {
            ContentUnavailable()
        }
    }
}

@Composable
private fun SettingsTabContent(
    environmentViewModel: DevEnvironmentViewModel,
    settingsModel: State<SettingsViewModel?>,
    selfUpdatesModel: State<SelfUpdateViewModel?>
) {
    // Provides 400 as LocalOnInputEventDelay to every composable inside SettingsTabBody,
    // overriding any outer value for this subtree only.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
        SettingsTabBody(
            environmentViewModel = environmentViewModel,
            settingsModel = settingsModel,
            selfUpdatesModel = selfUpdatesModel
        )
    }
}
