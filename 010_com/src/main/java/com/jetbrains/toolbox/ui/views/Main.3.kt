/*
 * Composes the main page body, a tab switcher for tools, projects and services where each tab has
 * its own text filter in saveable state, plus keyboard shortcuts and hotkey tooltips for changing
 * tabs. The selected tab comes from the navigator's mainPageTab flow. Every switch, whether by
 * click or shortcut, logs a click to the statistics manager and then calls navigator.changeTab.
 * The header's single filter field reads and writes the filter of the selected tab. The services
 * list can open the projects tab on a chosen space domain, which is held here and passed to the
 * projects list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusGroups
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalToolStatusManager
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs as GatewayAwareMainTabs
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

// Builds the body of the main page with its tabs (tools, projects and services), their filters and
// their hotkey tooltips.
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (TextFieldValue, ScrollState, () -> Unit) -> Unit
) {
    val statisticsManager = LocalStatisticsManager.current
    val toolStatusManager = LocalToolStatusManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Collecting the view model's state flow makes this body recompose on each new projects state,
    // which feeds the projects title callout and the space projects given to the services list.
    val projectsState by projectListViewModel.state.collectAsState()
    val isProjectsNotEmpty = projectsState.isNotEmpty()
    val spaceProjects = projectsState.spaceProjects
    val statusPerProject by toolStatusManager.statusPerProject.collectAsState()
    // Keyed on Unit, so the three shortcut handlers are subscribed once when this body enters
    // composition and released when it leaves. Each handler logs the press as ShortcutPressed
    // before it changes the tab.
    DisposableShortcutSubscription(Unit) {
        ChangeTabToTools {
            statisticsManager.logClick(FusGroups.MAIN_TABS, "tools_tab", FusEnums.UIGenerator.ShortcutPressed)
            navigator.changeTab(Tab.Tools)
        }
        ChangeTabToProjects {
            statisticsManager.logClick(FusGroups.MAIN_TABS, "projects_tab", FusEnums.UIGenerator.ShortcutPressed)
            navigator.changeTab(Tab.Projects)
        }
        ChangeTabToServices {
            statisticsManager.logClick(FusGroups.MAIN_TABS, "services_tab", FusEnums.UIGenerator.ShortcutPressed)
            navigator.changeTab(Tab.Services)
        }
    }

    val tab by navigator.mainPageTab.collectAsState()
    // Each tab keeps its own filter, saved across state restoration, so switching tabs does not
    // carry one tab's search into another.
    val toolFilterDelegate = rememberSaveable {
        mutableStateOf(TextFieldValue(""))
    }
    val projectFilterDelegate = rememberSaveable {
        mutableStateOf(TextFieldValue(""))
    }
    val serviceFilterDelegate = rememberSaveable {
        mutableStateOf(TextFieldValue(""))
    }
    // Created at this level, so the scroll position lives as long as this body rather than only as
    // long as the tools content.
    val toolsListScrollState = rememberScrollState()

    // Space domain for the projects list to browse, or null for the normal list. It is set from
    // the services tab and cleared by the projects list's goToProjects callback. It uses plain
    // remember, so unlike the filters it is not saved across state restoration.
    val browseSpaceProjectsStateDelegate = remember { mutableStateOf<String?>(null) }

    // Remembered once, so toolsBody gets the same clearing lambda on every recomposition. It
    // writes only when there is text, so clearing an empty filter makes no state change.
    val emptyToolFilter = remember {
        {
            if (toolFilterDelegate.value.text.isNotEmpty()) {
                toolFilterDelegate.value = TextFieldValue("")
            }
        }
    }

    Spacer(Modifier.height(1.5.unit))

    // The filter shown in the shared header field. For example, on Tab.Projects the field shows
    // the projects search text.
    val currentFilter = when (tab) {
        Tab.Tools -> toolFilterDelegate.value
        Tab.Projects -> projectFilterDelegate.value
        Tab.Services -> serviceFilterDelegate.value
        else -> serviceFilterDelegate.value
    }

    // Tabs are matched by position. selectedTabIndex is the tab's ordinal, and a clicked index
    // maps back through Tab.values()[index], so the list order below has to match those Tab
    // constants. The log label is the lowercased constant name plus _tab, e.g. projects_tab.
    GatewayAwareMainTabs(
        selectedTabIndex = tab.ordinal,
        onTabSelected = { index, generator ->
            statisticsManager.logClick(FusGroups.MAIN_TABS, "${Tab.values()[index].name.lowercase()}_tab", generator)
            navigator.changeTab(Tab.values()[index])
        },
        currentFilter = currentFilter,
        onFilterChanged = { filter ->
            when (tab) {
                // An edit goes only to the filter of the tab that is selected when the edit
                // happens.
                Tab.Tools -> toolFilterDelegate.value = filter
                Tab.Projects -> projectFilterDelegate.value = filter
                Tab.Services -> serviceFilterDelegate.value = filter
                else -> {}
            }
        },
        tabs = listOf(
            TabSwitchItemTitleImpl(
                title = Tab.Tools.getTitle(),
                count = updatesCount.takeIf { it > 0 }?.toString(),
                tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools) },
                disabled = false,
                contentPadding = PaddingValues(0.unit)
            ) {
                // The badge above shows updatesCount only when it is positive: 3 shows "3", and 0
                // shows no badge.
                toolsBody(toolFilterDelegate.value, toolsListScrollState, emptyToolFilter)
            },
            TabSwitchItemImpl(
                title = {
                    Text(text = Tab.Projects.getTitle(), style = it)
                    if (isProjectsNotEmpty) {
                        // Shown beside the projects title only while the projects state is not
                        // empty.
                        ProjectsDetectedCallout()
                    }
                },
                tooltip = { HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects) },
                disabled = false,
                contentPadding = PaddingValues()
            ) {
                // emptyOrNotFilter clears the projects search only when it has text, and
                // goToProjects resets the chosen space domain to null.
                ProjectsList(
                    projectListViewModel = projectListViewModel,
                    statusPerProject = statusPerProject,
                    searchQuery = projectFilterDelegate.value.text,
                    spaceProjectDomain = browseSpaceProjectsStateDelegate.value,
                    goToProjects = { browseSpaceProjectsStateDelegate.value = null },
                    emptyOrNotFilter = {
                        if (projectFilterDelegate.value.text.isNotEmpty()) {
                            projectFilterDelegate.value = TextFieldValue("")
                        }
                    }
                )
            },
            TabSwitchItemImpl(
                title = @Composable { Text(text = Tab.Services.getTitle(), style = it) },
                tooltip = { HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices) },
                disabled = false,
                contentPadding = PaddingValues()
            ) {
                // Going from a service to its space projects clears any projects search, stores
                // the domain for ProjectsList and then switches to the projects tab.
                ServicesList(
                    searchQuery = serviceFilterDelegate.value.text,
                    spaceProjects = spaceProjects,
                    goToProjects = { space ->
                        if (projectFilterDelegate.value.text.isNotEmpty()) {
                            projectFilterDelegate.value = TextFieldValue("")
                        }
                        browseSpaceProjectsStateDelegate.value = space
                        navigator.changeTab(Tab.Projects)
                    }
                )
            }
        )
    )
}
