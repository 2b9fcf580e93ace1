/*
 * Builds the main page body as three tab items (tools, projects, services) in a list that is
 * handed to MainTabs, together with the selected tab's index and that tab's filter text. Filter
 * text, the tools scroll position and an optional Space domain to browse live as Compose state
 * inside this composable and are passed down to each tab's content. The selected tab is read from
 * the navigator's mainPageTab flow. The services tab can send the user into the projects tab by
 * clearing the projects filter, storing a domain and asking the navigator to switch tabs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

// Main page with the tools, projects and services tabs; each tab keeps its own filter.
@Composable
fun MainPageBodyWithTabs(
  updatesCount: Int,
  projectListViewModel: ProjectListViewModel,
  onboardingViewModel: OnboardingViewModel,
  toolsBody: @Composable (TextFieldValue, ScrollState, () -> Unit) -> Unit
) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current


  // Collected as Compose state, so a new view-model state recomposes this body and refreshes the
  // two values derived on the next lines.
  val projects = projectListViewModel.state.collectAsState()
  val isProjectsTabVisible = projectsValue(projects).isNotEmpty()
  val spaceAccounts = projectsValue(projects).spaceProjects
  // subscribeShortcuts receives the subscription scope as this, together with the statistics
  // manager and navigator read above.
  DisposableShortcutSubscription(Unit) {
    subscribeShortcuts(statisticsManager, navigator, this)
  }

  val currentSelectedTab = navigator.mainPageTab.collectAsState()
  // Each tab has its own holder, so text typed in one tab is still there after switching away and
  // back.
  val toolFilterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val projectFilterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val serviceFilterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val toolsListScrollState = rememberScrollState(0)
  // Null means no Space domain is being browsed. The services tab sets it, and the projects tab's
  // close callback resets it to null.
  val browseSpaceProjectsState: MutableState<String?> = remember { mutableStateOf(null) }

  // Created once with no keys. It captures the holder rather than its value, so it always sees the
  // latest text, and it writes only when the filter is non-empty.
  val clearToolsFilter = remember {
    {
      if (toolFilterValue(toolFilterState).text.isNotEmpty()) {
        setToolFilter(toolFilterState, TextFieldValue(""))
      }
    }
  }

  // Only Tools and Projects get their own filter; every other Tab value falls through to the
  // services filter.
  val currentFilterState = when (currentTab(currentSelectedTab)) {
    Tab.Tools -> toolFilterValue(toolFilterState)
    Tab.Projects -> projectFilterValue(projectFilterState)
    else -> serviceFilterValue(serviceFilterState)
  }

  Spacer(modifier = Modifier.height(1.5.unit))

  // MainTabs selects by currentTab.ordinal, so each item's position in this list must match its
  // Tab's ordinal. Reordering either one selects the wrong item. The badge shows the count only
  // when updatesCount is above zero: 3 shows "3", while 0 shows no badge.
  val tabs = listOf(
    TabSwitchItemTitleImpl(
      Tab.Tools.title,
      badge = if (updatesCount > 0) "$updatesCount" else null,
      tooltip = {
        HotkeyTooltip(i18n.tr("Switch to tools"),
          ChangeTabToTools)
      },
      scrollable = false,
      contentPadding = PaddingValues(),
      content = {
        toolsBody(toolFilterValue(toolFilterState), toolsListScrollState, clearToolsFilter)
      }
    ),
    TabSwitchItemImpl(
      title = { style ->
        Text(text = Tab.Projects.title, style = style)
        if (isProjectsTabVisible) {
          // The callout appears only when the project state read above is non-empty.
          ProjectsDetectedCallout(onboardingViewModel)
        }
      },
      tooltip = {
        HotkeyTooltip(i18n.tr("Switch to projects"),
          ChangeTabToProjects)
      },
      scrollable = false,
      contentPadding = PaddingValues(),
      content = {
        val projectListFilter = projectFilterValue(projectFilterState).text
        val browseSpaceDomain = browseSpaceProjectsValue(browseSpaceProjectsState)

        val closeSpaceBrowsing = remember {
          { setBrowseSpaceProjects(browseSpaceProjectsState, null) }
        }

        val clearProjectsFilter = remember(projectFilterState) {
          {
            // Keyed on the holder, so this lambda is rebuilt only if a different holder object is
            // passed.
            if (projectFilterValue(projectFilterState).text.isNotEmpty()) {
              setProjectFilter(projectFilterState, TextFieldValue(""))
            }
          }
        }

        ProjectsList(projectListViewModel,
          filter = projectListFilter,
          spaceProjects = browseSpaceDomain,
          closeSpaceBrowsing = closeSpaceBrowsing,
          clearFilter = clearProjectsFilter)
      }
    ),
    TabSwitchItemTitleImpl(
      Tab.Services.title,
      tooltip = {
        HotkeyTooltip(i18n.tr("Switch to services"),
          ChangeTabToServices)
      },
      scrollable = false,
      contentPadding = PaddingValues(),
      content = {
        ServicesList(onboardingViewModel,
          filter = serviceFilterValue(serviceFilterState).text,
          spaceAccounts = spaceAccounts,
          onBrowseProjects = { spaceDomain ->
            if (projectFilterValue(projectFilterState).text.isNotEmpty()) {
              // Stale projects-filter text is cleared before jumping, so it is not applied to the
              // Space projects being opened. The domain is stored before changeTab runs.
              setProjectFilter(projectFilterState, TextFieldValue(""))
            }
            setBrowseSpaceProjects(browseSpaceProjectsState, spaceDomain)
            navigator.changeTab(Tab.Projects)
          })
      }
    )
  )

  // onSelectTab only forwards to tabSwitchAnalytics. onFilterChange is keyed on the state holders,
  // not their values, so switching tabs does not rebuild it; onFilterChanged receives the
  // selected-tab state and all three holders at call time.
  MainTabs(
    tabs,
    currentTab = currentTab(currentSelectedTab).ordinal,
    filter = currentFilterState,
    onSelectTab = { tab, window ->
      tabSwitchAnalytics(statisticsManager, navigator, tab, window)
    },
    onFilterChange = remember(currentSelectedTab, toolFilterState, projectFilterState, serviceFilterState) {
      { value: TextFieldValue ->
        onFilterChanged(currentSelectedTab, toolFilterState, projectFilterState, serviceFilterState, value)
      }
    },
    Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
}
