/*
 * Thin Compose helpers for the main window: the composable readers return a State's current value,
 * and the plain setters write a MutableState. Tab changes go through Navigator.changeTab, and each
 * change first logs a SWITCH event to the selfTabs counter. Shortcut handlers always log HOTKEY as
 * the generator, while onTabSwitched takes the generator from its caller. The functions named with
 * an Update suffix pass their arguments unchanged to another composable with a matching name.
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
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ProjectPath
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey

@Composable
private fun mainHeaderBarUpdate(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    MainHeaderBar(selfUpdateViewModel)
}

/**
 * Reading value inside a composable subscribes the calling composition to this state, so the
 * caller recomposes when the ProjectsModel changes; the other value readers below work the same
 * way.
 */
@Composable
private fun projectsState(projects: State<ProjectsModel>) =
    projects.value

@Composable
private fun toolStatusPerProject(toolStatusPerProject: State<Map<ProjectPath, ToolStatus>>) =
    toolStatusPerProject.value

/**
 * Registers three shortcuts in the given scope, one per tab. Each handler logs the switch with the
 * HOTKEY generator before it asks the navigator for Tools, Projects or Services.
 */
private fun addTabShortcuts(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    scope: ShortcutSubscriptionScope
) {
    scope.addShortcut(ChangeTabToTools) {
        statisticsManager.logger.log(
            Fus.Counters.UI.selfTabs,
            FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY
        )
        navigator.changeTab(Tab.Tools)
    }
    scope.addShortcut(ChangeTabToProjects) {
        statisticsManager.logger.log(
            Fus.Counters.UI.selfTabs,
            FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY
        )
        navigator.changeTab(Tab.Projects)
    }
    scope.addShortcut(ChangeTabToServices) {
        statisticsManager.logger.log(
            Fus.Counters.UI.selfTabs,
            FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY
        )
        navigator.changeTab(Tab.Services)
    }
}

@Composable
private fun mainPageTab(mainPageTab: State<Tab>) =
    mainPageTab.value

@Composable
private fun toolFilter(toolFilter: MutableState<TextFieldValue>) =
    toolFilter.value

/**
 * These setters are not composable, so they can run from event callbacks outside composition;
 * writing value makes any composition that read toolFilter recompose.
 */
private fun setToolFilter(toolFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
    toolFilter.value = value
}

/**
 * The project filter reader and setter are public, while the tool and service filter pairs are
 * private to this file.
 */
@Composable
fun projectFilter(projectFilter: MutableState<TextFieldValue>) =
    projectFilter.value

fun setProjectFilter(projectFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
    projectFilter.value = value
}

@Composable
private fun serviceFilter(serviceFilter: MutableState<TextFieldValue>) =
    serviceFilter.value

private fun setServiceFilter(serviceFilter: MutableState<TextFieldValue>, value: TextFieldValue) {
    serviceFilter.value = value
}

@Composable
private fun browseSpaceProjects(browseSpaceProjectsState: MutableState<String>) =
    browseSpaceProjectsState.value

/**
 * The state being written holds a plain String rather than a TextFieldValue.
 */
fun setBrowseSpaceProjects(browseSpaceProjectsState: MutableState<String>, value: String) {
    browseSpaceProjectsState.value = value
}

// Logs the tab switch and selects the tab whose ordinal matches the new index.
private fun onTabSwitched(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    newIndex: Int,
    generator: FusEnums.UIGenerator
) {
    // The event is logged before the tab changes, so it is recorded even if the lookup below
    // throws.
    statisticsManager.logger.log(
        Fus.Counters.UI.selfTabs,
        FusEnums.UIAction.SWITCH, generator
    )
    // The index is matched against enum ordinals, so 0 selects the first declared Tab. Because
    // first throws NoSuchElementException when nothing matches, an index of -1 or one past the
    // last entry fails here.
    navigator.changeTab(Tab.entries.first { it.ordinal == newIndex })
}

/**
 * The toolsBody slot is given the current filter, a callback that replaces it, and a Modifier,
 * which lets the caller bind it to a filter state such as toolFilter.
 */
@Composable
private fun mainPageBodyUpdate(
    updatesCount: Int,
    toolsBody:
    @Composable() (
        filter: TextFieldValue,
        setFilter: (TextFieldValue) -> Unit,
        modifier: Modifier
    ) -> Unit
) {
    MainPageBodyWithTabs(updatesCount, toolsBody)
}

@Composable
private fun mainUpdate(
    toolsListViewModel: ToolsListViewModel,
    selfUpdates: SelfUpdateViewModel
) {
    Main(toolsListViewModel, selfUpdates)
}

@Composable
private fun accountDropdownItemUpdate(account: JetBrainsAccount) {
    AccountDropdownItem(account)
}

@Composable
private fun mainMenuSelfUpdates(selfUpdates: State<SelfUpdateViewState>) =
    selfUpdates.value

@Composable
private fun isConnectedToEnterprise(isConnectedToEnterprise: State<Boolean>) =
    isConnectedToEnterprise.value

/**
 * Fills the fields of the event passed in (OPEN action, MOUSE generator, the toolbox tool and the
 * documentation link type) but logs nothing; whoever supplies the object does the logging.
 */
private fun logMainMenuDocsAction(logVararg: FusFieldDescriptions.UIToolAction) {
    logVararg.action = FusEnums.UIAction.OPEN
    logVararg.generator = FusEnums.UIGenerator.MOUSE
    logVararg.tool = WellKnownApplications.toolbox
    logVararg.linkType = "documentation"
}

@Composable
private fun mainMenuUpdate(selfUpdateViewModel: SelfUpdateViewModel) {
    MainMenu(selfUpdateViewModel)
}

@Composable
private fun anchorIconSettings(settings: State<SelfSettings>) = settings.value

@Composable
private fun mainMenuAnchorIconUpdate(accessibleContent: String) {
    MainMenuAnchorIcon(accessibleContent)
}

@Composable
private fun mainMenuBadgeUpdate(modifier: Modifier) {
    MainMenuBadge(modifier)
}

@Composable
private fun mainMenuAnchorUpdate(selfUpdates: SelfUpdateViewState) {
    MainMenuAnchor(selfUpdates)
}

/**
 * Uses the MenuItemWithHotkey overload that takes a content slot; the nullable modifier is passed
 * through as is.
 */
@Composable
private fun menuItemWithHotkeyUpdate(
    hotkey: Hotkey,
    modifier: Modifier?,
    content: @Composable() () -> Unit
) {
    MenuItemWithHotkey(hotkey, modifier, content)
}

/**
 * Uses the overload that takes a text string in place of a content slot.
 */
@Composable
private fun menuItemWithHotkeyTextUpdate(text: String, hotkey: Hotkey, modifier: Modifier?) {
    MenuItemWithHotkey(text, hotkey, modifier)
}

@Composable
private fun authenticationWarningUpdate(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    iconTint: Color,
    iconContentDescription: String,
    onClick: () -> Unit,
    tooltip: @Composable() () -> Unit
) {
    // All seven arguments are passed positionally, so their order must stay in step with the
    // AuthenticationWarning parameter list.
    AuthenticationWarning(
        expanded,
        onOpenRequest,
        onDismissRequest,
        iconTint,
        iconContentDescription,
        onClick,
        tooltip
    )
}

/**
 * jbaExpanded and setJbaExpanded read and write the same Boolean state, which is the expanded flag
 * for the account warning.
 */
@Composable
private fun jbaExpanded(expandedState: MutableState<Boolean>) =
    expandedState.value

private fun setJbaExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

@Composable
private fun jbaAuthenticationWarningUpdate(iconTint: Color) {
    JbaAuthenticationWarning(iconTint)
}

@Composable
private fun enterpriseAuthenticationWarningUpdate(actualConfig: TbeMachineConfig, iconTint: Color) {
    // Unlike the account warning, the enterprise warning also needs the machine configuration.
    EnterpriseAuthenticationWarning(actualConfig, iconTint)
}

/**
 * Returns the same value as mainMenuSelfUpdates, but as a public function it can be called from
 * outside this file.
 */
@Composable
fun currentSelfUpdates(selfUpdates: State<SelfUpdateViewState>) =
    selfUpdates.value
