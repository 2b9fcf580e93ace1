/*
 * Handles events from the main window's tabs, toolbar filter and menu. Tab selection logs a usage
 * counter, then asks the view model to select the tab at the clicked index. Filter edits are
 * written into one of three filter states, picked by the selected tab. The extension functions
 * fill usage-statistics fields with the action and input source.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel

// Logs the tab switch and selects the tab at the new index.
private fun onTabSelected(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsStateDelegate: State<MainTabsState>,
    newIndex: Int,
    generator: FusEnums.UIGenerator
) {
    // The delegate is read when the click is handled, so the tab list and selected tab are current
    // at that moment.
    val tabsState by tabsStateDelegate
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
    // newIndex must lie within tabs; the list lookup throws IndexOutOfBoundsException otherwise.
    mainTabsViewModel.selectTab(tabsState.tabs[newIndex])
}

// Routes the toolbar filter text to the filter of the selected tab.
private fun onToolbarFilterChanged(
    tabsStateDelegate: State<MainTabsState>,
    toolFilterDelegate: MutableState<TextFieldValue>,
    projectFilterDelegate: MutableState<TextFieldValue>,
    serviceFilterDelegate: MutableState<TextFieldValue>,
    it: TextFieldValue
) {
    val tabsState by tabsStateDelegate
    var toolFilter by toolFilterDelegate
    var projectFilter by projectFilterDelegate
    var serviceFilter by serviceFilterDelegate
    // Each edit changes exactly one filter, and the other two keep their text; any tab other than
    // Tools or Projects writes the service filter.
    when (tabsState.selectedTab) {
        Tab.Tools -> toolFilter = it
        Tab.Projects -> projectFilter = it
        else -> serviceFilter = it
    }
}

// Settings opened with the mouse from the main menu.
private fun FusFieldDescriptions.UISettings.logFirstSettingsEntryOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Sets the same OPEN and MOUSE values as the first settings entry's function.
 */
private fun FusFieldDescriptions.UISettings.logSecondSettingsEntryOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

private fun FusFieldDescriptions.UISettings.logThirdSettingsEntryOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

// Toolbox documentation link opened with the mouse from the main menu.
private fun FusFieldDescriptions.UIToolAction.logDocumentationOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    // Unlike the enum fields above, linkType is a free-form string.
    tool = WellKnownApplications.toolbox
    linkType = "documentation"
}
