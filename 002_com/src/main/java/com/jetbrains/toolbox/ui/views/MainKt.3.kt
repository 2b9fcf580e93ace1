/*
 * Holds small helpers for the main window's Compose UI, in three kinds. One kind registers hotkeys
 * that log a usage counter and then switch tabs. Another kind reads or writes Compose State
 * holders for the per-tab filters, the browse text and the warning's expanded flag. The last kind
 * is composable wrappers that pass their arguments unchanged to MainPageBodyWithTabs, Main,
 * MainMenu and other composables. Search input flows through mainPageBodyWithTabsLambda33Lambda32,
 * which asks mainPageBodyWithTabsLambda15 for the current tab and hands the text to one of three
 * filter setters. None of the functions keep state themselves; every value lives in State objects
 * supplied by the caller.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey

/**
 * Has no fields, and every function is private, so behaviour depends only on the arguments and
 * State holders passed in.
 */
public object MainKt {
    // Registers the hotkeys that switch between the main page tabs.
    private fun mainPageBodyWithTabsLambda14(statisticsManager: StatisticsManager, navigator: Navigator, scope: ShortcutSubscriptionScope) {
        // Each of the three shortcuts logs the selfTabs SWITCH counter with the HOTKEY generator
        // before changing tab, so hotkey switches are counted apart from switches that
        // mainPageBodyWithTabsLambda31 logs with a caller-chosen generator.
        scope.addShortcut(ChangeTabToTools) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            navigator.changeTab(Tab.Tools)
        }

        scope.addShortcut(ChangeTabToProjects) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            navigator.changeTab(Tab.Projects)
        }

        scope.addShortcut(ChangeTabToServices) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            navigator.changeTab(Tab.Services)
        }
    }

    /**
     * Reads the selected tab that mainPageBodyWithTabsLambda33Lambda32 uses to decide which filter
     * receives new search text.
     */
    private fun mainPageBodyWithTabsLambda15(mainPageTab: State<Tab>): Tab {
        return mainPageTab.value
    }

    /**
     * Getter half of a get/set pair for the Tools filter; the Projects and Services pairs below
     * follow the same shape.
     */
    private fun mainPageBodyWithTabsLambda17(toolFilter: MutableState<TextFieldValue>): TextFieldValue {
        return toolFilter.value
    }

    /**
     * Replaces the whole TextFieldValue, so the cursor selection and composition range change
     * together with the text.
     */
    private fun mainPageBodyWithTabsLambda18(toolFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
        toolFilter.value = it
    }

    private fun mainPageBodyWithTabsLambda20(projectFilter: MutableState<TextFieldValue>): TextFieldValue {
        return projectFilter.value
    }

    private fun mainPageBodyWithTabsLambda21(projectFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
        projectFilter.value = it
    }

    private fun mainPageBodyWithTabsLambda23(serviceFilter: MutableState<TextFieldValue>): TextFieldValue {
        return serviceFilter.value
    }

    private fun mainPageBodyWithTabsLambda24(serviceFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
        serviceFilter.value = it
    }

    /**
     * Getter and setter for the browse text, held as a plain String rather than a TextFieldValue,
     * so no selection is kept with it.
     */
    private fun mainPageBodyWithTabsLambda26(browseSpaceProjectsState: MutableState<String>): String {
        return browseSpaceProjectsState.value
    }

    private fun mainPageBodyWithTabsLambda27(browseSpaceProjectsState: MutableState<String>, it: String) {
        browseSpaceProjectsState.value = it
    }

    /**
     * Logs with whatever generator the caller passes, then maps the index to the Tab entry with
     * the same ordinal; for example, newIndex 1 picks the entry declared second. An index that
     * matches no ordinal makes first throw NoSuchElementException before changeTab runs.
     */
    private fun mainPageBodyWithTabsLambda31(statisticsManager: StatisticsManager, navigator: Navigator, newIndex: Int, generator: FusEnums.UIGenerator) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
        val newTab = Tab.entries.first { it.ordinal == newIndex }
        navigator.changeTab(newTab)
    }

    // Writes the search text into the filter of the currently selected tab.
    private fun mainPageBodyWithTabsLambda33Lambda32(mainPageTab: State<Tab>, toolFilter: MutableState<TextFieldValue>, projectFilter: MutableState<TextFieldValue>, serviceFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
        // Only the selected tab's filter is written. Typing while Projects is selected updates
        // projectFilter and leaves the Tools and Services filters as they were. Any tab other than
        // Tools or Projects falls to the else branch and writes serviceFilter.
        return when (mainPageBodyWithTabsLambda15(mainPageTab)) {
            Tab.Tools -> mainPageBodyWithTabsLambda18(toolFilter, it)
            Tab.Projects -> mainPageBodyWithTabsLambda21(projectFilter, it)
            else -> mainPageBodyWithTabsLambda24(serviceFilter, it)
        }

    }

    /**
     * Passes the update count, both view models and the tools body slot to MainPageBodyWithTabs in
     * the same order it receives them.
     */
    @Composable
    private fun mainPageBodyWithTabsLambda34(updatesCount: Int, projectListViewModel: ProjectListViewModel, onboardingViewModel: OnboardingViewModel, toolsBody: @Composable (Modifier, FocusManager, () -> Unit) -> Unit) {
        MainPageBodyWithTabs(updatesCount, projectListViewModel, onboardingViewModel, toolsBody)
    }

    /**
     * Forwards all six view models to Main unchanged.
     */
    @Composable
    private fun mainLambda38(toolsListViewModel: ToolsListViewModel, projectListViewModel: ProjectListViewModel, selfUpdates: SelfUpdateViewModel, toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel, onboardingViewModel: OnboardingViewModel) {
        Main(toolsListViewModel, projectListViewModel, selfUpdates, toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel, onboardingViewModel)
    }

    @Composable
    private fun accountDropdownItemLambda45(account: JetBrainsAccount) {
        AccountDropdownItem(account)
    }

    /**
     * Reader for the self-update view state, which mainMenuLambda60 hands to MainMenuAnchor as a
     * plain value.
     */
    private fun mainMenuLambda46(selfUpdates: State<SelfUpdateViewState>): SelfUpdateViewState {
        return selfUpdates.value
    }

    /**
     * Reader for the enterprise connection flag.
     */
    private fun mainMenuLambda48(isConnectedToEnterprise: State<Boolean>): Boolean {
        return isConnectedToEnterprise.value
    }

    @Composable
    private fun mainMenuLambda57(selfUpdateViewModel: SelfUpdateViewModel) {
        MainMenu(selfUpdateViewModel)
    }

    @Composable
    private fun mainMenuAnchorIconLambda58(accessibleContent: String?) {
        MainMenuAnchorIcon(accessibleContent)
    }

    @Composable
    private fun mainMenuBadgeLambda59(modifier: Modifier) {
        MainMenuBadge(modifier)
    }

    @Composable
    private fun mainMenuAnchorLambda60(selfUpdates: SelfUpdateViewState) {
        MainMenuAnchor(selfUpdates)
    }

    /**
     * One of two MenuItemWithHotkey overloads: this one takes composable content, and the next one
     * takes plain text.
     */
    @Composable
    private fun menuItemWithHotkeyLambda61(hotkey: Hotkey, modifier: Modifier, content: @Composable () -> Unit) {
        MenuItemWithHotkey(hotkey, modifier, content)
    }

    @Composable
    private fun menuItemWithHotkeyLambda62(text: String, hotkey: Hotkey, modifier: Modifier) {
        MenuItemWithHotkey(text, hotkey, modifier)
    }

    /**
     * Forwards all seven arguments in order; onClick is nullable and is passed through as is,
     * including null.
     */
    @Composable
    private fun authenticationWarningLambda63(expanded: Boolean, onOpenRequest: () -> Unit, onDismissRequest: () -> Unit, iconTint: Color, iconContentDescription: String?, onClick: (() -> Unit)?, tooltip: @Composable () -> Unit) {
        AuthenticationWarning(expanded, onOpenRequest, onDismissRequest, iconTint, iconContentDescription, onClick, tooltip)
    }

    /**
     * Getter and setter for the JBA warning's expanded flag, which is shared through the caller's
     * MutableState.
     */
    private fun jbaAuthenticationWarningLambda65(expandedState: MutableState<Boolean>): Boolean {
        return expandedState.value
    }

    private fun jbaAuthenticationWarningLambda66(expandedState: MutableState<Boolean>, it: Boolean) {
        expandedState.value = it
    }

    @Composable
    private fun jbaAuthenticationWarningLambda72(iconTint: Color) {
        JbaAuthenticationWarning(iconTint)
    }

    /**
     * Passes the machine config and tint straight to EnterpriseAuthenticationWarning.
     */
    @Composable
    private fun enterpriseAuthenticationWarningLambda74(actualConfig: TbeMachineConfig, iconTint: Color) {
        EnterpriseAuthenticationWarning(actualConfig, iconTint)
    }

}
