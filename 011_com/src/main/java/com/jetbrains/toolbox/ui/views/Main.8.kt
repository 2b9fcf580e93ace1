/*
 * Helpers for the main view: thin getters and setters over Compose state holders, a tab switch
 * that records a usage-statistics event before asking the navigator to change tab, and receiver
 * functions that fill in usage-event fields. The event helpers only assign fields on their
 * receiver and send nothing themselves.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

private fun setBrowseSpaceProjects(state: MutableState<String>, value: String) {
  state.value = value
}

private fun onTabSelected(
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  index: Int,
  generator: FusEnums.UIGenerator
) {
  // The switch event is logged before the tab lookup, so an out-of-range index still records an
  // event before the lookup throws.
  statisticsManager.logger.log(
    Fus.Counters.UI.selfTabs,
    FusEnums.UIAction.SWITCH,
    generator
  )
  // Matches by declaration order: index 0 picks the first Tab entry. first throws
  // NoSuchElementException when no ordinal equals index.
  navigator.changeTab(Tab.entries.first { it.ordinal == index })
}

// Routes the edited filter text to the filter of the currently shown tab.
private fun onMainPageFilterChanged(
  mainPageTab: State<Tab>,
  toolFilter: MutableState<TextFieldValue>,
  projectFilter: MutableState<TextFieldValue>,
  serviceFilter: MutableState<TextFieldValue>,
  value: TextFieldValue
) {
  // Any tab other than Tools and Projects falls through to the service filter.
  when (currentMainPageTab(mainPageTab)) {
    Tab.Tools -> setToolFilter(toolFilter, value)
    Tab.Projects -> setProjectFilter(projectFilter, value)
    else -> setServiceFilter(serviceFilter, value)
  }
}

private fun selfUpdatesOf(state: State<SelfUpdateViewState>): SelfUpdateViewState =
  state.value

private fun displayTooltipOf(state: MutableState<Boolean>): Boolean =
  state.value

private fun setDisplayTooltip(state: MutableState<Boolean>, display: Boolean) {
  state.value = display
}

private fun isConnectedToEnterpriseOf(state: State<Boolean>): Boolean =
  state.value

// Fills the settings usage event for a page opened with the mouse from the main menu.
private fun FusFieldDescriptions.UISettings.logSettingsOpenedFromMenu() {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
}

private fun FusFieldDescriptions.UISettings.logSettingsOpenedFromAnchor() {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
}

private fun FusFieldDescriptions.UISettings.logSettingsOpenedFromMenuItem() {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Tags the event with the toolbox application itself and the link type "documentation".
 */
private fun FusFieldDescriptions.UIToolAction.logDocumentationOpened() {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
  tool = WellKnownApplications.toolbox
  linkType = "documentation"
}
