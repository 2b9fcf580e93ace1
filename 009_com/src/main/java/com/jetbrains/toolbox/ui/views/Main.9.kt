/*
 * Helpers for the tabbed main page, the main menu and the two authentication warnings. Most of
 * them only read or write one Compose state holder passed in by the caller. The rest register
 * tab-switching hotkeys or handle a tab selection, and these paths always log a tab-switch usage
 * event before asking the Navigator to change tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.jetbrains.crystal.ShortcutSubscriptionScope

/**
 * Reading .value during composition registers a read, so a composable using this helper recomposes
 * when the projects model changes.
 */
private fun mainPageBodyWithTabsProjects(projects: State<ProjectsModel>): ProjectsModel {
    return projects.value
}

private fun mainPageBodyWithTabsShortcuts(
    statisticsManager: StatisticsManager, navigator: Navigator, scope: ShortcutSubscriptionScope
) {
    // Inside with(scope), each addShortcut registers on the caller's subscription scope. Each of
    // the three handlers logs with the HOTKEY generator before changing tab, so the event is
    // recorded even if navigation throws.
    with(scope) {
        addShortcut(ChangeTabToTools) {
            statisticsManager.logger.log(
                Fus.Counters.UI.selfTabs, UIAction.SWITCH, UIGenerator.HOTKEY
            )
            navigator.changeTab(Tab.Tools)
        }

        addShortcut(ChangeTabToProjects) {
            statisticsManager.logger.log(
                Fus.Counters.UI.selfTabs, UIAction.SWITCH, UIGenerator.HOTKEY
            )
            navigator.changeTab(Tab.Projects)
        }

        addShortcut(ChangeTabToServices) {
            statisticsManager.logger.log(
                Fus.Counters.UI.selfTabs, UIAction.SWITCH, UIGenerator.HOTKEY
            )
            navigator.changeTab(Tab.Services)
        }
    }
}

private fun mainPageBodyWithTabsTab(mainPageTab: State<Tab>): Tab {
    return mainPageTab.value
}

private fun mainPageBodyWithTabsToolFilter(toolFilter: MutableState<TextFieldValue>): TextFieldValue {
    return toolFilter.value
}

private fun mainPageBodyWithTabsSetToolFilter(
    toolFilter: MutableState<TextFieldValue>, value: TextFieldValue
) {
    // Writing a MutableState value notifies every reader of this filter, so UI built from it is
    // recomposed. The project and service setters below work the same way.
    toolFilter.value = value
}

private fun mainPageBodyWithTabsProjectFilter(
    projectFilter: MutableState<TextFieldValue>
): TextFieldValue {
    return projectFilter.value
}

private fun mainPageBodyWithTabsSetProjectFilter(
    projectFilter: MutableState<TextFieldValue>, value: TextFieldValue
) {
    projectFilter.value = value
}

private fun mainPageBodyWithTabsServiceFilter(serviceFilter: MutableState<TextFieldValue>): TextFieldValue {
    return serviceFilter.value
}

private fun mainPageBodyWithTabsSetServiceFilter(
    serviceFilter: MutableState<TextFieldValue>, value: TextFieldValue
) {
    serviceFilter.value = value
}

private fun mainPageBodyWithTabsBrowseSpaceProjects(
    browseSpaceProjectsState: MutableState<String>
): String {
    return browseSpaceProjectsState.value
}

private fun mainPageBodyWithTabsSetBrowseSpaceProjects(
    browseSpaceProjectsState: MutableState<String>, value: String
) {
    // The browse value is held as a plain String, unlike the three filters, which keep a
    // TextFieldValue with its selection.
    browseSpaceProjectsState.value = value
}


private fun mainPageBodyWithTabsOnTabSelected(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    newIndex: Int,
    generator: UIGenerator
) {
    // The generator comes from the caller, unlike the hotkey handlers that fix HOTKEY, so one
    // counter separates how the switch was made.
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, UIAction.SWITCH, generator)
    // This maps the index by declaration order: newIndex 0 picks the first declared Tab. An index
    // with no matching ordinal makes first throw NoSuchElementException, so nothing after it runs.
    val tab = Tab.values().first { it.ordinal == newIndex }
    navigator.changeTab(tab)
}

private fun mainMenuIsConnectedToEnterprise(isConnectedToEnterprise: State<Boolean>): Boolean {
    return isConnectedToEnterprise.value
}

// Fills the usage event for opening the Toolbox documentation from the menu
private fun mainMenuLogHelpAction(logVararg: UIToolAction) {
    logVararg.action = UIAction.OPEN
    logVararg.generator = UIGenerator.MOUSE
    logVararg.tool = WellKnownApplications.toolbox
    // linkType is a free string, so its spelling must match what the event consumers expect.
    logVararg.linkType = "documentation"
}

/**
 * The JBA and enterprise warnings each take their own expanded state, so they expand and collapse
 * independently.
 */
private fun jbaAuthenticationWarningExpanded(expandedState: MutableState<Boolean>): Boolean {
    return expandedState.value
}

private fun jbaAuthenticationWarningSetExpanded(
    expandedState: MutableState<Boolean>, value: Boolean
) {
    expandedState.value = value
}

private fun enterpriseAuthenticationWarningExpanded(expandedState: MutableState<Boolean>): Boolean {
    return expandedState.value
}

private fun enterpriseAuthenticationWarningSetExpanded(
    expandedState: MutableState<Boolean>, value: Boolean
) {
    expandedState.value = value
}
