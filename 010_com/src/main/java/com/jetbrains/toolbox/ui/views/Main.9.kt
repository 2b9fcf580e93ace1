/*
 * Small helpers behind the main window's Compose views: one-line accessors that read or write the
 * value of a State or MutableState, wrappers that call a single composable with the arguments they
 * receive, and event code for tab changes and the filter box. Every tab switch, whether from a
 * hotkey or through switchTab, first logs a usage event to the statistics logger and then asks the
 * navigator to change the tab. The filter text is held in three separate MutableState holders, and
 * updateFilterOfCurrentTab picks the one to write from the current value of mainPageTab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey

/**
 * Returns the current snapshot of the project list state; a read during composition is recorded by
 * Compose, so a later change recomposes the scope that read it.
 */
private fun readProjects(projects: State<ProjectListViewState>): ProjectListViewState {
  return projects.value
}

/**
 * Returns the whole map from project path to tool status as it stands now; it may be empty when no
 * project has a status.
 */
private fun readToolStatusPerProject(toolStatusPerProject: State<Map<ProjectPath, ToolStatus>>): Map<ProjectPath, ToolStatus> {
  return toolStatusPerProject.value
}

/**
 * Registers one shortcut per tab on the given scope. Each handler logs a SWITCH action with the
 * HOTKEY generator before changing the tab, so statistics can tell keyboard switches from switches
 * with other generators.
 */
private fun addTabShortcuts(statisticsManager: StatisticsManager, navigator: Navigator, disposableShortcutSubscription: ShortcutSubscriptionScope) {
  disposableShortcutSubscription.addShortcut(ChangeTabToTools) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Tools)
  }
  disposableShortcutSubscription.addShortcut(ChangeTabToProjects) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Projects)
  }
  disposableShortcutSubscription.addShortcut(ChangeTabToServices) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Services)
  }
}

/**
 * updateFilterOfCurrentTab uses this read, so the filter it chooses follows the tab shown when the
 * text changes, not the tab shown at composition time.
 */
private fun readMainPageTab(mainPageTab: State<Tab>): Tab {
  return mainPageTab.value
}

/**
 * Each write through these pairs replaces the whole TextFieldValue, so the text and the selection
 * change together.
 */
private fun readToolFilter(toolFilter: MutableState<TextFieldValue>): TextFieldValue {
  return toolFilter.value
}

private fun writeToolFilter(toolFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
  toolFilter.value = value
}

private fun readProjectFilter(projectFilter: MutableState<TextFieldValue>): TextFieldValue {
  return projectFilter.value
}

private fun writeProjectFilter(projectFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
  projectFilter.value = value
}

private fun readServiceFilter(serviceFilter: MutableState<TextFieldValue>): TextFieldValue {
  return serviceFilter.value
}

private fun writeServiceFilter(serviceFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
  serviceFilter.value = value
}

/**
 * Unlike the filters, this state holds a plain String rather than a TextFieldValue, so it carries
 * no selection.
 */
private fun readBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>): String {
  return browseSpaceProjectsState.value
}

private fun writeBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>, value: String) {
  browseSpaceProjectsState.value = value
}

/**
 * Maps an index back to a Tab by ordinal: for example, newIndex 1 selects the entry whose ordinal
 * is 1. first throws NoSuchElementException when no entry matches, so newIndex must lie between 0
 * and Tab.entries.size - 1. Because the log call runs first, an out-of-range index still records a
 * switch event before the exception.
 */
private fun switchTab(statisticsManager: StatisticsManager, navigator: Navigator, newIndex: Int, generator: FusEnums.UIGenerator) {
  statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
  navigator.changeTab(Tab.entries.first { it.ordinal == newIndex })
}

// The filter that gets the new text depends on the tab that is currently shown.
private fun updateFilterOfCurrentTab(mainPageTab: State<Tab>, toolFilter: MutableState<TextFieldValue>, projectFilter: MutableState<TextFieldValue>, serviceFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
  (when (readMainPageTab(mainPageTab)) {
    // Tools and Projects each have their own filter, while every other tab, Services included,
    // writes to serviceFilter.
    Tab.Tools -> toolFilter
    Tab.Projects -> projectFilter
    else -> serviceFilter
  }).value = (it)
}

/**
 * Calls MainPageBodyWithTabs with exactly the arguments it receives; each restart function in this
 * file forwards its arguments unchanged in the same way.
 */
@Composable
private fun restartMainPageBodyWithTabs(updatesCount: Int, projectListViewModel: ProjectListViewModel, toolsBody: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit) {
  MainPageBodyWithTabs(updatesCount, projectListViewModel, toolsBody)
}

@Composable
private fun restartMain(toolsListViewModel: ToolsListViewModel, projectListViewModel: ProjectListViewModel, selfUpdates: SelfUpdateViewModel, toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel) {
  Main(toolsListViewModel, projectListViewModel, selfUpdates, toolboxVersionUpdateDialogViewModel)
}

@Composable
private fun restartAccountDropdownItem(account: JetBrainsAccount) {
  AccountDropdownItem(account)
}

private fun readSelfUpdates(selfUpdates: State<SelfUpdateViewState>): SelfUpdateViewState {
  return selfUpdates.value
}

private fun readIsConnectedToEnterprise(isConnectedToEnterprise: State<Boolean>): Boolean {
  return isConnectedToEnterprise.value
}

/**
 * Fills in the given tool-action record in place for a mouse click that opens the documentation
 * link, with the tool set to WellKnownApplications.toolbox. It returns nothing, so the caller must
 * log the same record it passed in.
 */
private fun fillDocumentationLinkAction(toolAction: FusFieldDescriptions.UIToolAction) {
  toolAction.action = FusEnums.UIAction.OPEN
  toolAction.generator = FusEnums.UIGenerator.MOUSE
  toolAction.tool = WellKnownApplications.toolbox
  toolAction.linkType = ("documentation")
}

@Composable
private fun restartMainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
  MainMenu(selfUpdateViewModel)
}

/**
 * The settings may be null, so callers must handle a missing value before they use any field.
 */
private fun readSettings(settings: State<SelfSettings?>): SelfSettings? {
  return settings.value
}

@Composable
private fun restartMainMenuAnchorIcon(accessibleContent: String?) {
  MainMenuAnchorIcon(accessibleContent)
}

@Composable
private fun restartMainMenuBadge(modifier: Modifier) {
  MainMenuBadge(modifier)
}

@Composable
private fun restartMainMenuAnchor(selfUpdates: SelfUpdateViewState) {
  MainMenuAnchor(selfUpdates)
}

/**
 * One of two MenuItemWithHotkey overloads: this one takes composable content, and the next one
 * takes plain text.
 */
@Composable
private fun restartMenuItemWithHotkeyContent(hotkey: Hotkey, modifier: Modifier, content: @Composable (() -> Unit)) {
  MenuItemWithHotkey(hotkey, modifier, content)
}

@Composable
private fun restartMenuItemWithHotkeyText(text: String, hotkey: Hotkey, modifier: Modifier) {
  MenuItemWithHotkey(text, hotkey, modifier)
}

/**
 * onClick is nullable, while the open and dismiss callbacks are required.
 */
@Composable
private fun restartAuthenticationWarning(expanded: Boolean, onOpenRequest: () -> Unit, onDismissRequest: () -> Unit, iconTint: Color, iconContentDescription: String?, onClick: (() -> Unit)?, tooltip: @Composable (() -> Unit)) {
  AuthenticationWarning(expanded, onOpenRequest, onDismissRequest, iconTint, iconContentDescription, onClick, tooltip)
}

/**
 * The expanded flag is read and written as a whole; a write makes Compose recompose the scopes
 * that read it.
 */
private fun readExpandedState(expandedState: MutableState<Boolean>): Boolean {
  return expandedState.value
}

private fun writeExpandedState(expandedState: MutableState<Boolean>, value: Boolean) {
  expandedState.value = value
}

@Composable
private fun restartJbaAuthenticationWarning(iconTint: Color) {
  JbaAuthenticationWarning(iconTint)
}

/**
 * Unlike the JBA variant above, this one also takes the machine config along with the icon tint.
 */
@Composable
private fun restartEnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color) {
  EnterpriseAuthenticationWarning(actualConfig, iconTint)
}
