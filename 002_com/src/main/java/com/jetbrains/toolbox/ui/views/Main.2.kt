/*
 * Builds the main page's Tools, Projects and Services tabs and keeps a separate search filter for
 * each, sending the one shared filter box to whichever tab is selected. The selected tab comes
 * from the navigator's state. Hotkeys, tab clicks and the services list's browse callback all
 * change it through navigator.changeTab. To open a Space domain from the services list, the code
 * clears the project filter, stores the domain in browseSpaceProjects and switches to Projects;
 * the projects list resets that domain to null when browsing closes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.projects.ProjectsList as GatewayAwareProjectsList
import com.jetbrains.toolbox.ui.components.ServicesList as GatewayAwareServicesList
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs as GatewayAwareMainTabs
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * updatesCount appears as a hint on the Tools tab only when it is above zero. toolsBody draws the
 * Tools content from the tool filter, a scroll state and a callback that clears the filter.
 */
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    projectListViewModel: ProjectListViewModel,
    onboardingViewModel: OnboardingViewModel,
    toolsBody: @Composable (
        toolFilter: TextFieldValue,
        toolsListScrollState: ScrollState,
        emptyToolFilter: () -> Unit,
    ) -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The collected project list drives two things: whether the detected-projects callout shows,
    // and which spaceProjects are passed to the services list.
    val projects by projectListViewModel.state.collectAsState()
    val hasProjects = projects.isNotEmpty()
    val spaceProjects = projects.spaceProjects

    // Hotkeys switching between the main page tabs
    DisposableShortcutSubscription(Unit) {
        subscribe(ChangeTabToTools) { navigator.changeTab(Tab.Tools) }
        subscribe(ChangeTabToProjects) { navigator.changeTab(Tab.Projects) }
        subscribe(ChangeTabToServices) { navigator.changeTab(Tab.Services) }
    }

    // Kept as a State object rather than a delegated value, so the local helpers and the
    // remembered filter callback read the tab current at call time, not the tab captured when the
    // lambda was built.
    val mainPageTab = navigator.mainPageTab.collectAsState()

    // We use SaveableState so that this state will survive configuration changes.
    val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val serviceFilter = rememberSaveable { mutableStateOf(TextFieldValue("")) }

    val toolsListScrollState = rememberScrollState()
    // Null means Projects is not browsing a Space domain. Unlike the filters, this uses remember
    // rather than rememberSaveable, so it is not restored with saved state.
    val browseSpaceProjects = remember { mutableStateOf<String?>(null) }

    // Remembered once, so toolsBody gets the same lambda on every recomposition. It writes only
    // when the text is non-empty, so an already empty filter triggers no state change.
    val emptyToolFilter = remember {
        {
            if (toolFilter.value.text.isNotEmpty()) {
                toolFilter.value = TextFieldValue("")
            }
        }
    }

    fun getTabValue(): Tab = mainPageTab.value
    fun getToolFilterValue(): TextFieldValue = toolFilter.value
    fun getProjectFilterValue(): TextFieldValue = projectFilter.value
    fun getServiceFilterValue(): TextFieldValue = serviceFilter.value
    fun setToolFilter(value: TextFieldValue) {
        toolFilter.value = value
    }
    fun setProjectFilter(value: TextFieldValue) {
        projectFilter.value = value
    }
    fun setServiceFilter(value: TextFieldValue) {
        serviceFilter.value = value
    }
    fun setBrowseSpaceProjects(value: String?) {
        browseSpaceProjects.value = value
    }

    // Passed to the projects list as emptyProjectFilter; it clears the project search and does
    // nothing when the search is already empty.
    fun onProjectsOutOfSpaceBrowseMode() {
        if (getProjectFilterValue().text.isNotEmpty()) {
            setProjectFilter(TextFieldValue(""))
        }
    }

    // Any tab other than Tools and Projects falls to the service filter, so the shared box always
    // shows the selected tab's own text.
    fun getTabFilterValue(): TextFieldValue {
        return when (getTabValue()) {
            Tab.Tools -> getToolFilterValue()
            Tab.Projects -> getProjectFilterValue()
            else -> getServiceFilterValue()
        }
    }

    Spacer(modifier = Modifier.height(1.5.unit))

    // The list order Tools, Projects, Services must match the Tab ordinals. Both selectedTabIndex
    // and tabSelected convert between Tab and position by ordinal, so reordering either one
    // mismatches tabs.
    val mainPageTabs: List<TabSwitchItem> = listOf(
        TabSwitchItemTitleImpl(
            title = getTitle(Tab.Tools),
            hint = if (updatesCount > 0) "$updatesCount" else null,
            tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools) },
            disabled = false,
            padding = PaddingValues(0.unit),
        ) {
            toolsBody(getToolFilterValue(), toolsListScrollState, emptyToolFilter)
        },
        TabSwitchItemImpl(
            title = { textStyle ->
                Text(text = getTitle(Tab.Projects), style = textStyle)
                if (hasProjects) {
                    // The callout sits beside the Projects title and appears only while the
                    // project list is non-empty.
                    ProjectsDetectedCallout(onboardingViewModel = onboardingViewModel)
                }
            },
            tooltip = { HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects) },
            disabled = false,
            padding = PaddingValues(),
        ) {
            GatewayAwareProjectsList(
                projectListViewModel,
                getProjectFilterValue().text,
                browseSpaceProjects = browseSpaceProjects.value,
                onBrowseSpaceProjectsClosed = remember { { setBrowseSpaceProjects(null) } },
                emptyProjectFilter = remember(projectFilter) { { onProjectsOutOfSpaceBrowseMode() } }
            )
        },
        TabSwitchItemTitleImpl(
            title = getTitle(Tab.Services),
            tooltip = { HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices) },
            disabled = false,
            padding = PaddingValues(),
        ) {
            // The order matters here: clear the project filter, store the chosen domain, then
            // switch tabs. This way Projects opens already in browse mode for that domain with an
            // empty search.
            GatewayAwareServicesList(onboardingViewModel, getServiceFilterValue().text, spaceProjects) { spaceDomain ->
                if (getProjectFilterValue().text.isNotEmpty()) {
                    setProjectFilter(TextFieldValue(""))
                }
                setBrowseSpaceProjects(spaceDomain)
                navigator.changeTab(Tab.Projects)
            }
        },
    )

    // A click at index i selects Tab.values()[i] and logs "switched_to_" plus that enum name. For
    // example, picking Projects logs "switched_to_Projects" with the given source.
    GatewayAwareMainTabs(
        tabs = mainPageTabs,
        selectedTabIndex = getTabValue().ordinal,
        filter = getTabFilterValue(),
        tabSelected = { index, source ->
            navigator.changeTab(Tab.values()[index])
            statisticsManager.onTabEvent("switched_to_${Tab.values()[index].name}", source)
        },
        onTabFilterChanged = remember(mainPageTab, toolFilter, projectFilter, serviceFilter) {
            { textFieldValue ->
                when (getTabValue()) {
                    // The edited text is stored only in the selected tab's filter, so each tab
                    // keeps its own search. Tab values other than the three listed are ignored.
                    Tab.Tools -> {
                        setToolFilter(textFieldValue)
                    }
                    Tab.Projects -> {
                        setProjectFilter(textFieldValue)
                    }
                    Tab.Services -> {
                        setServiceFilter(textFieldValue)
                    }
                    else -> {}
                }
            }
        },
    )
}
