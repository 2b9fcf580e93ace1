/*
 * Builds the main page as Compose UI in one of two layouts, chosen by the useTabs flag. In the
 * tabbed layout, MainPageBodyWithTabs keeps one saveable filter per tab and shows the selected
 * tab's filter in a shared search field. It also sends hotkeys and tab clicks to
 * MainTabsViewModel, which owns the selected tab. In the side-by-side layout, MainPageBody keeps
 * its own tool and project filters and scroll states, and surrounds the tools body and projects
 * list with a title row, search field and bottom toolbar. The update count from MainPageViewModel
 * appears as the Tools tab badge in one layout and as the title's count in the other.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun MainPageBody(
    mainPageViewModel: MainPageViewModel,
    useTabs: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .fillMaxHeight()
            .testTag("MainPageBody")
    ) {

        // updatesNumber is collected as Compose state, so a new count recomposes this body and
        // whichever layout is showing.
        val updatesCount by mainPageViewModel.updatesNumber.collectAsState()

        // The two branches remember their filters and scroll states at different places in the
        // composition, so text typed in one layout is not carried over when useTabs changes.
        if (useTabs) {
            MainPageBodyWithTabs(
                updatesCount,
                mainPageViewModel.mainTabsViewModel,
                mainPageViewModel.projectsListViewModel,
            mainPageViewModel.toolsBody)
        } else {
            // Both filters start empty and are held as TextFieldValue, so the cursor and selection
            // are kept along with the text.
            val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
            val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
            // The scroll states are held here, above the lists, so each list keeps its position
            // when it recomposes.
            val toolsListScrollState = rememberScrollState()
            val projectsListScrollState = rememberScrollState()

            // Clearing the project filter replaces it with an empty TextFieldValue, which also
            // resets the cursor.
            MainTitleWithSearchField(
                updatesCount,
                toolFilter.value,
                projectFilter.value,
                onRemoveProjectFilter = { projectFilter.value = TextFieldValue("") },
                onToolFilterChange = { toolFilter.value = it },
                onProjectFilterChange = { projectFilter.value = it })

            // With weight 1f, this row takes all the height left after the title row and the
            // bottom toolbar.
            Row(
                modifier = Modifier
                    .weight(1f, fill = true)
            ) {
                // Both boxes use weight 1f, so the tools and projects split the width equally when
                // both are shown; when the projects list is hidden, the tools box fills the whole
                // row.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f, fill = true)
                ) {
                    // The trailing lambda lets the tools body clear the tool filter without
                    // holding the state itself.
                    mainPageViewModel.toolsBody(
                        toolFilter.value,
                        toolsListScrollState
                    ) { toolFilter.value = TextFieldValue("") }
                }
                // When this check is false, the projects column is not composed, but its filter
                // and scroll state are still remembered above.
                if (mainPageViewModel.projectsListViewModel.shouldShowProjectsList()) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f, fill = true)
                    ) {
                        projectsListContainer(
                            mainPageViewModel.projectsListViewModel,
                            projectFilter.value,
                            projectsListScrollState
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .padding(it.t, it.t, it.t, it.t)
            ) {
                ToolbarBottom(mainPageViewModel)
            }
        }
    }
}

@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (TextFieldValue, ScrollState, () -> Unit) -> Unit
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val state = mainTabsViewModel.state.collectAsState()

    // The subscription is keyed on the tab count, so the hotkeys are registered again when that
    // count changes. The handlers read state.value when they fire, so they act on the current tabs
    // rather than the tabs seen at registration.
    DisposableShortcutSubscription(
        keys = arrayOf(state.value.tabs.size),
    ) {
        ChangeTabToTools.register {
            // The Tools and Services hotkeys act only when more than two tabs exist; with two tabs
            // they select nothing and send no statistics event. The Projects hotkey below has no
            // such check.
            if (state.value.tabs.size > 2) {
                statisticsManager.sendHotkeyEvent(UITHOT.NAVIGATE_TAB_TOOLS)
                mainTabsViewModel.selectTab(Tab.Tools)
            }
        }

        ChangeTabToProjects.register {
                statisticsManager.sendHotkeyEvent(UITHOT.NAVIGATE_TAB_PROJECTS)
                mainTabsViewModel.selectTab(Tab.Projects)
        }

        ChangeTabToServices.register {
            if (state.value.tabs.size > 2) {
                statisticsManager.sendHotkeyEvent(UITHOT.NAVIGATE_TAB_SERVICES)
                mainTabsViewModel.selectTab(Tab.Services)
            }
        }
    }

    val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val serviceFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val toolsListScrollState = rememberScrollState()

    // The lambda is built once and reads toolFilter through its state object, so it always sees
    // the current text. It writes only when there is text, so clearing an already empty filter
    // causes no state change.
    val clearToolFilter = remember {
        {
            if (toolFilter.value.text.isNotEmpty()) {
                toolFilter.value = TextFieldValue("")
            }
        }

    }

    // The search field shows the filter of the currently selected tab
    val filter = when (state.value.selectedTab) {
        Tab.Tools -> toolFilter.value
        Tab.Projects -> projectFilter.value
        Tab.Services -> serviceFilter.value
    }

    // Builds one item per entry in state.tabs, in the same order, so each item's index matches
    // selectedTabIndex and the index that onTabClick receives.
    val tools = state.value.tabs.map {
        when (it) {
            Tab.Services -> {
                TabSwitchItemTitleImpl(
                    title = getTitle(Tab.Services),
                    tooltipText = {
                        HotkeyTooltip(
                            i18n.tr("Switch to services"),
                            ChangeTabToServices
                        )
                    },
                    scrollable = false,
                    contentPadding = PaddingValues()
                ) {
                    // The services list gets only the plain text of its filter, not the cursor or
                    // selection.
                    ServicesList(serviceFilter.value.text)
                }
            }

            Tab.Tools -> TabSwitchItemTitleImpl(
                title = getTitle(Tab.Tools),
                count = if (updatesCount > 0) {
                    updatesCount.toString()
                } else {
                    null
                },
                tooltipText = {
                    HotkeyTooltip(
                        i18n.tr("Switch to tools"),
                        ChangeTabToTools
                    )
                },
                scrollable = false,
                contentPadding = PaddingValues()
            ) {
                toolsBody(toolFilter.value, toolsListScrollState, clearToolFilter)
            }

            // The Projects tab is shown with an icon instead of a text title.
            Tab.Projects -> TabSwitchItemImpl(
                icon = { Icons.Project() },
                tooltipText = {
                    HotkeyTooltip(
                        i18n.tr("Switch to projects"),
                        ChangeTabToProjects
                    )
                },
                scrollable = false,
                contentPadding = PaddingValues()
            ) {
                // The list can clear its own filter and switch the view model to the Tools tab
                // through these two callbacks.
                ProjectsList(
                    projectListViewModel,
                    projectFilter.value.text,
                    onClearFilter =  {
                        if (projectFilter.value.text.isNotEmpty()) {
                            projectFilter.value = TextFieldValue("")
                        }
                    },
                    onSelectToolsTab = { mainTabsViewModel.selectTab(Tab.Tools) }
                )
            }
        }
    }

    MainTabs(
        tabs = tools,
        selectedTab = state.value.selectedTab,
        selectedTabIndex = state.value.selectedTabIndex,
        searchFieldValue = filter,
        onTabClick = remember(statisticsManager, mainTabsViewModel, state) {
            { tab, generator ->
                statisticsManager.sendClickEvent(generator)
                // tab is an index into state.value.tabs, and an index outside that list throws.
                // selectTab runs first, then the copy overwrites only selectedTabIndex. For
                // example, a click on index 1 of [Tools, Projects, Services] selects Projects and
                // sets the index to 1.
                state.value.tabs[tab].let {
                    mainTabsViewModel.selectTab(it)
                    mainTabsViewModel.state.value = mainTabsViewModel.state.value.copy(
                        selectedTabIndex = tab
                    )
                }
            }
        },
        onSearchFieldChange = remember(state, toolFilter, projectFilter, serviceFilter) {
            {
                // Typed text goes to the filter of the selected tab, so each tab keeps its own
                // search text when the user switches tabs and back.
                when (state.value.selectedTab) {
                    Tab.Tools -> toolFilter.value = it
                    Tab.Projects -> projectFilter.value = it
                    Tab.Services -> serviceFilter.value = it
                }
            }
        },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
}

@Composable
private fun ToolbarBottom(mainPageViewModel: MainPageViewModel) {
    // The settings button is composed only when the view model provides one.
    Row(
        modifier = Modifier
            .padding(it.t, 0.u, it.t, 0.u)
    ) {
        val settingsButton = mainPageViewModel.settingsButton
        if (settingsButton != null) {
            ActionButtonWithDropdown(
                modifier = Modifier.padding(end = it.unit),
                settingsButton,
                mainPageViewModel.onSelect,
            )
        }

        // The spacer takes all free width, which pushes the notifications widget and the popup
        // menu to the end of the row.
        Spacer(Modifier.weight(1f))
        mainPageViewModel.notificationsMenuViewModel.notificationButton.let {
            NotificationsWidget(
                viewModel = mainPageViewModel.notificationsMenuViewModel,
                onShowPopup = { mainPageViewModel.notificationsMenuViewModel.showNotificationPopup(it) })
        }

        SettingsPopupMenu(mainPageViewModel.popupMenuViewModel, it.SMALL_ITEM_SPACING)
    }
}

@Composable
private fun MainTitleWithSearchField(
    updatesCount: Int,
    toolFilter: TextFieldValue,
    projectFilter: TextFieldValue,
    onRemoveProjectFilter: () -> Unit,
    onToolFilterChange: (TextFieldValue) -> Unit,
    onProjectFilterChange: (TextFieldValue) -> Unit
) {
    // The two inner rows both use weight 1f, so the title and the search area each take half the
    // width.
    Row(
        modifier = Modifier
            .padding(it.t, it.t, it.t, it.t)
    ) {
        Row(
            modifier = Modifier.weight(1.0f).padding(it.t, 0u, 0u, 0u)
        ) {
            // The update count is shown as the title's paneCount.
            Title(
                title = org.jetbrains.jetpad.CrystalText("JetBrains Toolbox"),
                paneCount = updatesCount
            )
        }

        // Arrangement.End keeps the search controls against the right edge of their half.
        Row(
            modifier = Modifier.weight(1.0f).padding(0u, 0u, it.t, 0u),
            horizontalArrangement = Arrangement.End
        ) {
            SearchAndFilters(
                toolFilter = toolFilter,
                projectFilter = projectFilter,
                removeProjectFilter = onRemoveProjectFilter,
                onToolFilterChange = onToolFilterChange,
                onProjectFilterChange = onProjectFilterChange
            )
        }
    }
}

@Composable
fun SearchAndFilters(
    toolFilter: TextFieldValue,
    projectFilter: TextFieldValue,
    removeProjectFilter: () -> Unit,
    onToolFilterChange: (TextFieldValue) -> Unit,
    onProjectFilterChange: (TextFieldValue) -> Unit,
) {
    // The placeholder size applies to the Projects icon, and the icon size applies to the search
    // and close icons.
    val placeholderSize = 28u
    val iconSize = 20u

    // The true branch is always the one taken, so the search field shows and edits projectFilter,
    // and toolFilter is never displayed here.
    val filter = when (true) {
        true -> {
            projectFilter
        }

        false -> toolFilter
    }


    // A rounded surface that shows a Projects icon and label, placed before the search field.
    Surface(
        modifier = Modifier
            .size(it.PROJECT_ITEM_HEIGHT)
            .clip(RoundedCornerShape(it.BIG_ROUND_SIZE))
            .clickable {

            },
        color = it.colorPalette.elevated,
        shape = RoundedCornerShape(it.BIG_ROUND_SIZE)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon.Projects(
                    modifier = Modifier
                        .padding(start = it.BIG_ICON_SIZE)
                        .size(placeholderSize),
                    color = it.colorPalette.secondaryText
                )
                Text(
                    "Projects",
                    modifier = Modifier.padding(start = it.MEDIUM_GAP),
                    color = it.colorPalette.secondaryText
                )
            }
        }
    }

    // The search field is placed after the Projects surface, separated by BIG_GAP of start
    // padding.
    Box(
        modifier = Modifier
            .padding(start = it.BIG_GAP)
    ) {
        Surface(
            modifier = Modifier
                .width(it.SEARCH_FIELD_WIDTH)
                .height(it.PROJECT_ITEM_HEIGHT)
                .clip(RoundedCornerShape(it.BIG_ROUND_SIZE)),
            color = it.colorPalette.elevated,
            shape = RoundedCornerShape(it.BIG_ROUND_SIZE)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon.Search(
                    modifier = Modifier
                        .padding(start = it.BIG_GAP)
                        .size(iconSize),
                    color = it.colorPalette.secondaryText,
                )

                Box(
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(start = it.BIG_GAP, end = it.BIGGEST_GAP),
                ) {
                    // The "Search" placeholder is drawn in the same Box as the field, under it,
                    // and only while the text is empty.
                    if (filter.text.isEmpty()) {
                        Text("Search")
                    }
                    // Every edit is sent to onProjectFilterChange, which matches the project
                    // filter this field displays.
                    TextField(
                        value = filter,
                        onValueChange = {
                            onProjectFilterChange(it)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("autoProjectSearchTextField"),
                        singleLine = true,
                        maxLines = 1
                    )
                }

                // The close icon fades in once there is text and fades out when the text is empty
                // again.
                AnimatedVisibility(
                    modifier = Modifier.padding(end = it.BIGGER_GAP),
                    visible = filter.text.isNotEmpty(),
                    enter = fadeIn(
                        animationSpec = tween()
                    ),
                    exit = fadeOut(
                        animationSpec = tween()
                    )
                ) {
                    // The click is enabled only while there is text, so a click during the
                    // fade-out does nothing. Because when(true) takes its true branch, a click
                    // calls removeProjectFilter.
                    Icon.CloseRounded(
                        tint = it.colorPalette.secondaryText,
                        modifier = Modifier.size(iconSize)
                            .clickable(enabled = filter.text.isNotEmpty()
                            ) {
                                when (true) {
                                    true -> {
                                        removeProjectFilter()
                                    }

                                    false ->
                                        onToolFilterChange(TextFieldValue(""))
                                }
                            }
                        )

                }

            }
        }
    }

}
