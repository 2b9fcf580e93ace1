/*
 * Private composables that build the pieces of an environment screen. The projects and settings
 * content each sit in an Island with no padding, while the tools list content is shown without
 * one. The tab row turns a clicked index into a GatewayEnvironmentTab key and writes it to the
 * shared selectedTab state. Callers then pass a selected index to the tab row and the content
 * area.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.VSpacer

@Composable
private fun toolsListTabSection(
    isLoading: Boolean,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    ToolsListTabContent(isLoading, toolsList, progressStatus)
}

@Composable
private fun projectsListIsland(
    projectListViewModel: ProjectListViewModel,
    isLoading: Boolean,
    projects: State<List<ProjectViewModel>?>,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: MutableState<String>
) {
    // PaddingValues() with no arguments gives zero padding on every side, so the projects list
    // reaches the island's edges.
    Island(contentPadding = PaddingValues()) {
        ProjectsListTabContent(
            projectListViewModel = projectListViewModel,
            isLoading = isLoading,
            projects = projects,
            toolsList = toolsList,
            progressStatus = progressStatus
        )
    }
}

@Composable
private fun settingsIsland(
    environmentViewModel: DevEnvironmentViewModel,
    settingsModel: State<SettingsModel>,
    selfUpdatesModel: State<SelfUpdatesModel>
) {
    // Zero padding here too, so the settings tab fills its island.
    Island(contentPadding = PaddingValues()) {
        SettingsTab(environmentViewModel, settingsModel, selfUpdatesModel)
    }
}

@Composable
private fun RowScope.tabSwitchLayout(
    items: List<GatewayEnvironmentTab>,
    selectedTabIndex: Int,
    selectedTab: MutableState<GatewayEnvironmentTab?>,
    tabs: Map<GatewayEnvironmentTab, TabContent>
) {
    Island(
        contentPadding = PaddingValues(
            start = 2.5.unit,
            top = .25.unit,
            end = 1.5.unit,
            bottom = .75.unit
        ),
    ) {
        // Indexes outside the tab set leave the selection unchanged.
        val onTabSelected = remember(selectedTab, tabs) {
            { index: Int, _: EventGenerator ->
                val tab = tabs.keys.elementAtOrNull(index)
                if (tab != null) {
                    // Writing this MutableState causes composables that read selectedTab to
                    // recompose. Keying remember on selectedTab and tabs rebuilds the lambda when
                    // either changes.
                    selectedTab.value = tab
                }
            }
        }
        // The index sent back is looked up in the map's keys, not in items, so both must list tabs
        // in the same order. For example, index 1 selects the map's second key.
        TabSwitchTabRow(
            items,
            selectedTabIndex,
            onTabSelected,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = 0.unit,
            size = 3.25.unit,
        )
    }
}

@Composable
private fun tabContent(items: List<GatewayEnvironmentTab>, selectedTabIndex: Int) {
    VSpacer(size = 1.unit)
    // Clipping to the island shape gives the selected content the same outline as the islands
    // above.
    TabSwitchTabContent(
        items,
        selectedTabIndex,
        modifier = Modifier.clip(islandShape)
    )
}
