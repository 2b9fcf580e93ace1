/*
 * Builds the main page as a tabbed view whose tab list and selection come from MainTabsViewModel,
 * with project data from ProjectListViewModel. Each tab keeps its own saveable text filter, and
 * the single filter field in MainTabs reads and writes whichever one belongs to the selected tab.
 * Tab switches arrive from keyboard shortcuts or from MainTabs selection, and both paths call
 * selectTab and report the switch to the statistics manager with its origin. Picking a space in
 * the services tab clears the project filter, stores the space domain as the browse path and
 * switches to projects, where ProjectsList can reset that path.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ProjectsDetectedCallout
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.getTitle
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

// Lays out the main page tabs (tools, projects, services) with their titles, tooltips and filters.
@Composable
fun MainPageBodyWithTabs(
  updatesCount: Int,
  mainTabsViewModel: MainTabsViewModel,
  projectListViewModel: ProjectListViewModel,
  onboardingViewModel: OnboardingViewModel,
  toolsBody: @Composable (filter: TextFieldValue, listScrollState: ScrollState, clearFilterToolsFilterMsg: () -> Unit) -> Unit,
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val projects by projectListViewModel.state.collectAsState()
  val hasProjects = projects.isNotEmpty()
  val spaceProjects = projects.spaceProjects

  val tabsState by mainTabsViewModel.state.collectAsState()

  // Only the three tab-change shortcuts are handled, each reporting SHORTCUT as the origin; any
  // other shortcut falls to else and does nothing.
  DisposableShortcutSubscription(tabsState.tabs.size) {
    when (it) {
      ChangeTabToTools -> mainTabsViewModel.selectTab(Tab.Tools).also { statisticsManager.selectTab(FusEnums.Tab.TOOLS, FusEnums.UIGenerator.SHORTCUT) }
      ChangeTabToProjects -> mainTabsViewModel.selectTab(Tab.Projects).also { statisticsManager.selectTab(FusEnums.Tab.PROJECTS, FusEnums.UIGenerator.SHORTCUT) }
      ChangeTabToServices -> mainTabsViewModel.selectTab(Tab.Services).also { statisticsManager.selectTab(FusEnums.Tab.SERVICES, FusEnums.UIGenerator.SHORTCUT) }
      else -> Unit
    }
  }

  // There is one saveable filter per tab, so each tab keeps its own text when the user switches
  // away and back.
  val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue()) }
  val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue()) }
  val serviceFilter = rememberSaveable { mutableStateOf(TextFieldValue()) }

  val toolsListScrollState = rememberScrollState()

  // Null means no space is being browsed. onSpaceSelected sets this value and onBrowseReset clears
  // it. Unlike the filters, it uses plain remember rather than rememberSaveable.
  var browseSpaceProjects by remember { mutableStateOf<String?>(null) }

  // This is remembered once, so toolsBody gets the same lambda on every recomposition. It writes
  // only when there is text, which skips a needless state write when the filter is already empty.
  val emptyToolFilter = remember<() -> Unit> {
    {
      if (toolFilter.value.text.isNotEmpty()) toolFilter.value = TextFieldValue()
    }
  }

  // Picks the value shown in the shared filter field. For example, on the Projects tab the field
  // shows projectFilter's text. As a when expression, it must cover every Tab case.
  val filter = when (tabsState.selectedTab) {
    Tab.Tools -> toolFilter.value
    Tab.Projects -> projectFilter.value
    Tab.Services -> serviceFilter.value
  }

  Spacer(Modifier.height(1.5.unit))

  MainTabs(
    filter = filter,
    tabs = tabsState.tabs.map {
      when (it) {
        // The badge appears only for a positive count: 3 updates shows "3", while 0 gives null and
        // no badge.
        Tab.Tools -> TabSwitchItemTitleImpl(
          title = getTitle(Tab.Tools),
          count = if (updatesCount > 0) updatesCount.toString() else null,
          content = {
            toolsBody(
              toolFilter.value,
              toolsListScrollState,
              emptyToolFilter
            )
          },
          tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools) }
        )
        // Projects uses a composable title so the detected-projects callout can sit beside the
        // text, but only while the project list is non-empty.
        Tab.Projects -> TabSwitchItemImpl(
          title = {
            Text(text = getTitle(Tab.Projects), style = it)
            if (hasProjects) {
              ProjectsDetectedCallout(onboardingViewModel)
            }
          },
          tooltip = { HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects) },
          content = {
            val onBrowseReset = remember { {
              browseSpaceProjects = null
            } }

            val onClearFilter = remember(projectFilter) { {
              // This follows the same rule as emptyToolFilter: it clears only non-empty text.
              if (projectFilter.value.text.isNotEmpty())
                projectFilter.value = TextFieldValue()
            } }
            val onSelectTools = remember(mainTabsViewModel) { {
              // This switch goes straight to the view model and, unlike shortcuts and tab clicks,
              // records no statistics event.
              mainTabsViewModel.selectTab(Tab.Tools)
            } }

            ProjectsList(
              viewModel = projectListViewModel,
              filter = projectFilter.value.text,
              browsePath = browseSpaceProjects,
              onBrowseReset = onBrowseReset,
              onClearFilter = onClearFilter,
              onSelectTools = onSelectTools
            )
          }
        )

        Tab.Services -> TabSwitchItemTitleImpl(
          title = getTitle(Tab.Services),
          tooltip = { HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices) },
          content = {
            val onSpaceSelected = remember(mainTabsViewModel, projectFilter) { { spaceDomain: String ->
              // clear text filter
              if (projectFilter.value.text.isNotEmpty())
                // The filter is cleared before the browse path is set, so the projects tab opens
                // on the chosen space without old filter text narrowing it.
                projectFilter.value = TextFieldValue()
              browseSpaceProjects = spaceDomain
              mainTabsViewModel.selectTab(Tab.Projects)
            } }
            ServicesList(
              onboardingViewModel = onboardingViewModel,
              filter = serviceFilter.value.text,
              spaceProjects = spaceProjects,
              onSpaceSelected = onSpaceSelected
            )
          }
        )
      }
    },
    selectedTab = tabsState.selectedTab,
    selectedTabIndex = tabsState.selectedTabIndex,
    onTabSelected = { index: Int, origin: FusEnums.UIGenerator ->
      val tab = tabsState.tabs.elementAt(index)
      mainTabsViewModel.selectTab(tab).also { statisticsManager.selectTab(tab, origin) }
    },
    onFilterChanged = remember(tabsState, toolFilter, projectFilter, serviceFilter) { { value: TextFieldValue ->
      when (tabsState.selectedTab) {
        // The lambda is re-created when tabsState changes. Without that key, a lambda captured
        // earlier would keep writing into the filter of the tab that was selected when it was
        // made.
        Tab.Tools -> toolFilter.value = value
        Tab.Projects -> projectFilter.value = value
        Tab.Services -> serviceFilter.value = value
      }
    } },
    modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
  )
}
