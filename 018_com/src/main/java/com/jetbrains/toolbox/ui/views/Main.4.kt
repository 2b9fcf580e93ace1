/*
 * Builds the main window body as a tab switcher over tools, projects and services, driven by the
 * tab list and selection in MainTabsViewModel's state. Alt or Meta plus a digit selects a tab, and
 * clicks and hotkeys both record a statistics event before or after the view model changes the
 * selection. Each tab keeps its own saveable filter text: MainTabs shows the selected tab's
 * filter, and typed text is routed back to that same tab. The services list can pass a space
 * domain to the projects tab through shared state, which also clears the project filter and
 * switches to Projects.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * toolsBody renders the Tools tab; it receives that tab's filter, the shared scroll state and a
 * callback that clears the tool filter.
 */
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (TextFieldValue, ScrollState, emptyToolFilter: () -> Unit) -> Unit
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val tabsState = mainTabsViewModel.state.collectAsState()
    val tabs = tabsState.value.tabs
    val selectedTab = tabsState.value.selectedTab

    // Keyed on the tab count, so the subscription is rebuilt only when the count changes; with 3
    // tabs it registers Alt+1..3 and Meta+1..3.
    DisposableShortcutSubscription(tabs.size) {
        for (key in 1..tabsState.value.tabs.size) {
            shortcut(key, Shortcut.Keys.ALT) {
                // The tab list is read again at key-press time, because the loop's list may be
                // stale. The size check skips keys whose tab no longer exists: key 3 with 2 tabs
                // needs size > 2, so nothing happens.
                val currentTabs = tabsState.value.tabs
                if (currentTabs.size > key - 1) {
                    mainTabsViewModel.selectTab(currentTabs[key - 1])
                    // selectedTab is read after selectTab, so the event names whatever tab the
                    // state reports at that moment; nothing is recorded if it is null.
                    tabsState.value.selectedTab?.let {
                        statisticsManager.recordUiElementClicked(
                            screen = FusEnums.Screen.MainScreen,
                            generator = FusEnums.UIGenerator.Hotkey,
                            element = getTabFusElement(it)
                        )
                    }
                }
            }
            // Same handling as the Alt shortcut, so either modifier selects the same tab.
            shortcut(key, Shortcut.Keys.META) {
                val currentTabs = tabsState.value.tabs
                if (currentTabs.size > key - 1) {
                    mainTabsViewModel.selectTab(currentTabs[key - 1])
                    tabsState.value.selectedTab?.let {
                        statisticsManager.recordUiElementClicked(
                            screen = FusEnums.Screen.MainScreen,
                            generator = FusEnums.UIGenerator.Hotkey,
                            element = getTabFusElement(it)
                        )
                    }
                }
            }
        }
    }

    // There are three separate saveable states, so switching tabs keeps each tab's filter text,
    // and the text survives state restoration.
    val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val serviceFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    // A single scroll state is created here and passed only to the Tools body.
    val scrollState = rememberScrollState()

    // Space domain whose projects the Projects tab should show, set from the Services tab
    val browseSpaceProjectsState = remember { mutableStateOf<String?>(null) }

    // It writes only when the text is non-empty, which avoids a state write when the filter is
    // already clear.
    val emptyToolFilter = {
        if (toolFilter.value.text.isNotEmpty()) {
            toolFilter.value = TextFieldValue("")
        }
    }

    // This picks the filter value MainTabs displays, which is always the one belonging to the
    // selected tab.
    val filter = when (selectedTab) {
        Tab.Tools -> toolFilter.value
        Tab.Projects -> projectFilter.value
        Tab.Services -> serviceFilter.value
    }

    Spacer(modifier = Modifier.height(1.5.unit))

    // Items are built in the same order as the state's tabs. This is required because
    // onTabSelected maps an item index back through tabsState.value.tabs[index].
    val tabItems: List<TabSwitchItem> = tabs.map {
        when (it) {
            Tab.Tools -> {
                // The badge appears only for a positive updatesCount: 0 gives null and no badge,
                // while 4 gives "4".
                TabSwitchItemTitleImpl(
                    title = getTitle(Tab.Tools),
                    tooltipContent = {
                        HotkeyTooltip(
                            message = i18n.tr("Switch to tools"),
                            keys = arrayOf(ChangeTabToTools)
                        )
                    },
                    badgeCount = updatesCount.takeIf { it > 0 }?.toString(),
                    contentPadding = PaddingValues(vertical = 0.dp, horizontal = 0.dp),
                    content = {
                        toolsBody(
                            toolFilter.value,
                            scrollState,
                            emptyToolFilter
                        )
                    }
                )
            }
            // The Projects tab shows an icon instead of a title. Its list gets the space domain
            // chosen from Services as a preselected source and clears it through
            // onClearPreSelectedSource. Its request to add a service source switches to the Tools
            // tab.
            Tab.Projects -> {
                TabSwitchItemImpl(
                    iconBeforeTitle = { size, tint -> Text("⬡", fontSize = 14.sp, color = tint) },
                    tooltipContent = {
                        HotkeyTooltip(
                            message = i18n.tr("Switch to projects"),
                            keys = arrayOf(ChangeTabToProjects)
                        )
                    },
                    contentPadding = PaddingValues(vertical = 0.dp, horizontal = 0.dp),
                    content = {
                        val browseSpace = browseSpaceProjectsState.value
                        ProjectsList(
                            projectListViewModel,
                            projectFilter.value.text,
                            preSelectedSource = browseSpace,
                            onClearPreSelectedSource = {
                                browseSpaceProjectsState.value = null
                            },
                            onRemoveFilter = {
                                if (projectFilter.value.text.isNotEmpty()) {
                                    // The filter is cleared only when it has text, matching
                                    // emptyToolFilter.
                                    projectFilter.value = TextFieldValue("")
                                }
                            },
                            onAddServiceSourceRequested = {
                                mainTabsViewModel.selectTab(Tab.Tools)
                            }
                        )
                    }
                )
            }
            // The Services tab is the only writer of a non-null browseSpaceProjectsState.
            Tab.Services -> {
                TabSwitchItemTitleImpl(
                    title = getTitle(Tab.Services),
                    tooltipContent = {
                        HotkeyTooltip(
                            message = i18n.tr("Switch to services"),
                            keys = arrayOf(ChangeTabToServices)
                        )
                    },
                    contentPadding = PaddingValues(vertical = 0.dp, horizontal = 0.dp),
                    content = {
                        val filterText = serviceFilter.value.text
                        ServicesList(
                            filterText = filterText,
                            onOpenSpaceSource = { spaceDomain ->
                                if (projectFilter.value.text.isNotEmpty()) {
                                    // The project filter is cleared first so the newly selected
                                    // space's projects are not hidden by old filter text. The
                                    // domain is then stored before Projects is selected.
                                    projectFilter.value = TextFieldValue("")
                                }
                                browseSpaceProjectsState.value = spaceDomain
                                mainTabsViewModel.selectTab(Tab.Projects)
                            },
                        )
                    }
                )
            }
        }
    }
    // The index comes from the view model state, not from tabItems.
    val selectedTabIndex = tabsState.value.selectedTabIndex
    // onTabSelected records the click with the generator MainTabs reports and then selects the
    // tab. It reads the current tab list at click time.
    MainTabs(
        tabs = tabItems,
        selectedTab = tabsState.value.selectedTab,
        selectedTabIndex = selectedTabIndex,
        filter = filter,
        onTabSelected = { index: Int, generator: FusEnums.UIGenerator ->
            statisticsManager.recordUiElementClicked(
                screen = FusEnums.Screen.MainScreen,
                generator = generator,
                element = getTabFusElement(tabsState.value.tabs[index])
            )
            mainTabsViewModel.selectTab(tabsState.value.tabs[index])
        },
        onFilterTextEntered = { value ->
            when (tabsState.value.selectedTab) {
                // Text goes to the filter of the tab that is selected when it is typed; a null
                // selection falls into else and the text is dropped.
                Tab.Tools -> toolFilter.value = value
                Tab.Projects -> projectFilter.value = value
                Tab.Services -> serviceFilter.value = value
                else -> {}
            }
        },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
}
