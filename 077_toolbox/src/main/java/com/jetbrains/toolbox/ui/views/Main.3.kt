/*
 * Builds the main page's three tabs (tools, projects and services), each with its own search
 * filter held in saveable state, and a shared search value that follows the selected tab. The
 * selected tab comes from the navigator's mainPageTab flow, and hotkeys, tab clicks and the
 * services list all switch it through navigator.changeTab. Project data and per-project tool
 * status are collected from their managers and passed to ProjectsList. Choosing a space in
 * ServicesList sets a temporary space filter and moves to the projects tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalProjectManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalToolStatusManager
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.GatewayAwareMainTabs
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * The tools tab body comes from the caller, which gets the current tool filter, a scroll state
 * that survives tab switches, and a callback that clears that filter.
 */
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    toolsBody: @Composable (filter: TextFieldValue, scrollState: ScrollState, emptyToolFilter: () -> Unit) -> Unit
) {

    val statisticsManager = LocalStatisticsManager.current
    val projectManager = LocalProjectManager.current
    val toolStatusManager = LocalToolStatusManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current


    // Each collected value recomposes this body when the manager emits a new state.
    val projectsState = projectManager.state.collectAsState()
    val toolStatusPerProjectState = toolStatusManager.statusPerProject.collectAsState()

    // The Unit key does not depend on any state read here, so these three hotkey bindings are not
    // tied to later recompositions of this body.
    DisposableShortcutSubscription(Unit) {
        subscribeOnHotKey(ChangeTabToTools) {
            navigator.changeTab(Tab.Tools, statisticsManager)
        }

        subscribeOnHotKey(ChangeTabToProjects) {
            navigator.changeTab(Tab.Projects, statisticsManager)
        }

        subscribeOnHotKey(ChangeTabToServices) {
            navigator.changeTab(Tab.Services, statisticsManager)
        }
    }

    val mainPageTab = navigator.mainPageTab.collectAsState()

    // Each tab keeps its own filter, so typing on one tab leaves the others' text intact.
    val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val serviceFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }

    val toolsListScrollState = rememberScrollState()

    // The filter text and project count are keys, so any change to either builds a fresh state at
    // index 0 with offset 0. For example, typing one letter into the projects filter, or a project
    // appearing, scrolls the list back to the top.
    val projectsListState = rememberSaveable(projectFilter.value.text, projectsState.value.all().size, saver = LazyListState.Saver) {
        //always scroll projects list to top
        LazyListState(0, 0)
    }

    //this is used to temporally show only projects which belong to a space
    //that a user has chosen to browse
    val browseSpaceProjectsState = remember { mutableStateOf<String?>(null) }

    // Remembered so the same lambda is handed to toolsBody each time; it reads the filter when
    // called, and skips the write when the text is already empty.
    val emptyToolFilter = remember {
        {
            if (toolFilter.value.text.isNotEmpty()) {
                toolFilter.value = TextFieldValue("")
            }
        }
    }

    // The else branch covers Services and any other tab value.
    val filter = when (mainPageTab.value) {
        Tab.Tools -> toolFilter.value
        Tab.Projects -> projectFilter.value
        else -> serviceFilter.value
    }


    Spacer(Modifier.height(1.5.unit))
    GatewayAwareMainTabs(
        listOf<TabSwitchItem>(
            TabSwitchItemTitleImpl(
                title = Tab.Tools.title,
                badge = updatesCount.takeIf { it > 0 }?.toString(),
                tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools) },
                disabled = false,
                contentPadding = PaddingValues(0.unit)
            ) {
                // The badge above shows the update count only when it is above zero, so a count of
                // 3 shows "3" and 0 shows nothing.
                toolsBody(toolFilter.value, toolsListScrollState, emptyToolFilter)
            },
            TabSwitchItemImpl(
                titleContent = { style ->
                    Text(Tab.Projects.title, style = style)
                    if (projectsState.value.all().isNotEmpty()) {
                        // The callout is shown next to the title whenever at least one project is
                        // known.
                        ProjectsDetectedCallout()
                    }
                },
                tooltip = {
                    HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects)
                },
                disabled = false,
                contentPadding = PaddingValues()
            ) {
                // The space filter in browseSpaceProjectsState narrows the list until
                // onHideFilterByDomain sets it back to null.
                ProjectsList(
                    projectsState.value,
                    toolStatusPerProjectState.value,
                    projectFilter.value.text,
                    projectsListState,
                    browseSpaceProjectsState.value,
                    onHideFilterByDomain = {
                        browseSpaceProjectsState.value = null
                    },
                    emptyFilter = {
                        if (projectFilter.value.text.isNotEmpty()) {
                            projectFilter.value = TextFieldValue("")
                        }
                    }
                )
            },
            TabSwitchItemImpl(
                titleContent = { style ->
                    Text(Tab.Services.title, style = style)
                },
                tooltip = {
                    HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices)
                },
                disabled = false,
                contentPadding = PaddingValues()
            ) {
                // The tab list order here (tools, projects, services) must match the Tab enum
                // order, since the selected index is mainPageTab's ordinal and clicks map back
                // through Tab.values()[tab].
                ServicesList(serviceFilter.value.text) { spaceDomain ->
                    if (projectFilter.value.text.isNotEmpty()) {
                        projectFilter.value = TextFieldValue("")
                    }
                    // The projects text filter is cleared first so the chosen space's projects are
                    // not hidden by leftover search text.
                    browseSpaceProjectsState.value = spaceDomain
                    navigator.changeTab(Tab.Projects)
                }

            }
        ),
        mainPageTab.value.ordinal,
        filter,
        { tab, generator ->
            navigator.changeTab(Tab.values()[tab], statisticsManager, generator)
        },
        {
            // Search edits go to whichever tab is selected at the moment of the edit, matching the
            // filter value chosen above.
            when (mainPageTab.value) {
                Tab.Tools -> toolFilter.value = it
                Tab.Projects -> projectFilter.value = it
                else -> serviceFilter.value = it
            }
        }
    )

}
