/*
 * Builds the main page as three tabs whose selection follows the navigator's mainPageTab flow.
 * Keyboard shortcuts and tab clicks both report the switch to statisticsManager and then ask the
 * navigator to change tab, so the shown tab changes only through that flow. Each tab keeps its own
 * saveable filter, and the single filter field shows and edits the filter of the selected tab. The
 * services list can jump to projects by clearing the project filter and setting a browse-space
 * value, which the projects list shows until it is closed.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalProjectManager
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.getTitle
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * The caller supplies the tools tab content and receives the current tools filter, a scroll state
 * owned here and a callback that clears the tools filter.
 */
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    navigator: Navigator,
    statisticsManager: StatisticsManager,
    toolsBody: @Composable (TextFieldValue, ScrollState, () -> Unit) -> Unit
) {
    val projectManager = LocalProjectManager.current
    val i18n = LocalI18n.current
    val projects by projectManager.state.collectAsState()

    // Each shortcut first reports the switch with SHORTCUT as its source and then changes the tab,
    // which is the same order the tab click handler uses.
    DisposableShortcutSubscription(Unit) {
        ChangeTabToProjects {
            statisticsManager.reportTabSwitchedWithIndex(Tab.Projects, FusEnums.UIGenerator.SHORTCUT)
            navigator.changeTab(Tab.Projects)
        }
        ChangeTabToTools {
            statisticsManager.reportTabSwitchedWithIndex(Tab.Tools, FusEnums.UIGenerator.SHORTCUT)
            navigator.changeTab(Tab.Tools)
        }
        ChangeTabToServices {
            statisticsManager.reportTabSwitchedWithIndex(Tab.Services, FusEnums.UIGenerator.SHORTCUT)
            navigator.changeTab(Tab.Services)
        }
    }

    val mainTab by navigator.mainPageTab.collectAsState()
    // The three filters are kept as separate saveable states, so text typed on one tab stays in
    // place after switching away and back.
    val toolsFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectsFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val servicesFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    // This scroll state is not keyed on the filter, so the tools list keeps its position while the
    // filter text changes.
    val toolsListScrollState = rememberScrollState()

    // A new list state is created whenever the filter text or the number of projects changes
    val projectsListState = rememberSaveable(
        projectsFilter.value.text,
        projects.all().size,
        saver = LazyListState.Saver,
    ) {
        // Each new state starts at item 0 with offset 0. Typing one more letter into the projects
        // filter therefore scrolls the list back to the top, and the saver restores a position
        // only while both keys stay the same.
        LazyListState(0, 0)
    }

    // A null value means no space is being browsed. It is set only by the services list callback
    // and cleared by the projects list close action.
    val browseSpaceProjectsState = remember { mutableStateOf<String?>(null) }

    // The lambda is remembered with no keys, so toolsBody gets the same instance on every
    // recomposition. It reads toolsFilter when it is called, and it writes only when the text is
    // non-empty, which avoids a needless state change.
    val clearToolsFilter: () -> Unit = remember {
        {
            if (toolsFilter.value.text.isNotEmpty()) {
                toolsFilter.value = TextFieldValue("")
            }
        }
    }

    fun clearProjectsFilter() {
        if (projectsFilter.value.text.isNotEmpty()) {
            projectsFilter.value = TextFieldValue("")
        }
    }

    // The else branch covers Services and any other Tab value. onValueChanged below uses the same
    // mapping, so edits reach the same filter that is displayed.
    val currentFilter = when (mainTab) {
        Tab.Tools -> toolsFilter.value
        Tab.Projects -> projectsFilter.value
        else -> servicesFilter.value
    }

    // The order of the tabs list must match Tab's declaration order, because selectedIndex uses
    // mainTab.ordinal and onClick maps an index back through Tab.values(). For example, index 1
    // must be the projects tab.
    MainTabs(
        tabs = listOf(
            TabSwitchItemTitleImpl(
                title = getTitle(Tab.Tools),
                label = if (updatesCount > 0) "$updatesCount" else null,
                tooltip = {
                    HotkeyTooltip(
                        i18n.tr("Switch to tools"),
                        ChangeTabToTools
                    )
                },
                paddingValues = PaddingValues(0.unit)
            ) {
                toolsBody(toolsFilter.value, toolsListScrollState, clearToolsFilter)
            },
            TabSwitchItemImpl(
                title = {
                    Text(text = getTitle(Tab.Projects), style = it)
                    if (projects.all().isNotEmpty()) {
                        // The callout appears next to the title whenever the project state holds
                        // at least one project, whatever the filter is.
                        ProjectsDetectedCallout()
                    }
                },
                tooltip = {
                    HotkeyTooltip(
                        i18n.tr("Switch to projects"),
                        ChangeTabToProjects
                    )
                },
                paddingValues = PaddingValues(),
            ) {
                ProjectsList(
                    projects = projects,
                    filter = projectsFilter.value.text,
                    lazyListState = projectsListState,
                    currentBrowseSpace = browseSpaceProjectsState.value,
                    onCloseSpaceClick = { browseSpaceProjectsState.value = null },
                    onClearFilter = { clearProjectsFilter() }
                )
            },
            TabSwitchItemImpl(
                title = {
                    Text(
                        text = getTitle(Tab.Services),
                        style = it
                    )
                },
                tooltip = {
                    HotkeyTooltip(
                        i18n.tr("Switch to services"),
                        ChangeTabToServices
                    )
                },
                paddingValues = PaddingValues(),
            ) {
                ServicesList(
                    filter = servicesFilter.value.text
                ) {
                    // The project filter is cleared first so the projects tab opens on the chosen
                    // space with no leftover filter text. Then the space is stored and the tab is
                    // switched.
                    clearProjectsFilter()
                    browseSpaceProjectsState.value = it
                    navigator.changeTab(Tab.Projects)
                }
            }
        ),
        selectedIndex = mainTab.ordinal,
        filterFieldValue = currentFilter,
        onClick = { index, generator ->
            statisticsManager.reportTabSwitchedWithIndex(
                Tab.values()[index],
                generator
            )
            navigator.changeTab(Tab.values()[index])
        },
        onValueChanged = {
            when (mainTab) {
                Tab.Tools -> toolsFilter.value = it
                Tab.Projects -> projectsFilter.value = it
                else -> servicesFilter.value = it
            }
        }
    )
}
