/*
 * Connects the main window's tab switching, filter text and a few UI actions to the view models
 * and usage statistics. Every tab change, whether from a hotkey or from another generator, first
 * logs a SWITCH event to the selfTabs counter and then asks MainTabsViewModel to select the tab.
 * The tab list and the selected tab come from the shared MainTabsState. The remaining members
 * build callbacks: field setters for mouse-driven statistics events, and confirm and dismiss
 * handlers for the restart-to-update dialog.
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
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.MainTabsState
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.ShortcutSubscriptionScope

// Hotkeys that switch the main tabs; the services hotkey is only registered when that tab exists.
internal fun ShortcutSubscriptionScope.addMainTabShortcuts(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>
) {
    addShortcut(ChangeTabToTools) {
        statisticsManager.logger
            .log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Tools)
    }
    addShortcut(ChangeTabToProjects) {
        statisticsManager.logger
            .log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Projects)
    }
    // The tab list is read once, when the shortcuts are registered, not each time the hotkey
    // fires.
    if (tabsState.value.tabs.contains(Tab.Services)) {
        addShortcut(ChangeTabToServices) {
            statisticsManager.logger
                .log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }
}

/**
 * newIndex is a position in the current tab list. For example, with tabs [Tools, Projects], index
 * 1 selects Projects. The event is logged before the lookup, so an out-of-range index still logs
 * and then throws.
 */
internal fun selectMainTab(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    newIndex: Int,
    generator: FusEnums.UIGenerator
) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
    mainTabsViewModel.selectTab(tabsState.value.tabs[newIndex])
}

// Stores the filter text for whichever tab is currently selected.
internal fun updateSelectedTabFilter(
    tabsState: State<MainTabsState>,
    toolFilter: MutableState<TextFieldValue>,
    projectFilter: MutableState<TextFieldValue>,
    serviceFilter: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    // Any selected tab other than Tools or Projects writes to serviceFilter.
    when (tabsState.value.selectedTab) {
        Tab.Tools -> toolFilter.value = value
        Tab.Projects -> projectFilter.value = value
        else -> serviceFilter.value = value
    }
}

/**
 * Applied as a receiver to a UISettings event description to mark the settings as opened with the
 * mouse.
 */
internal val openSettingsByMouse: FusFieldDescriptions.UISettings.() -> Unit = {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Also records the tool and the link type, so the event identifies a documentation link.
 */
internal val openToolboxDocumentationByMouse: FusFieldDescriptions.UIToolAction.() -> Unit = {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    tool = WellKnownApplications.toolbox
    linkType = "documentation"
}

/**
 * The returned callback ignores its EventGenerator. It hides the dialog first and then calls
 * update(true).
 */
internal fun restartToUpdateConfirmAction(
    selfUpdateViewModel: SelfUpdateViewModel,
    restartToUpdateDialogVisible: MutableState<Boolean>
): (EventGenerator) -> Unit = {
    restartToUpdateDialogVisible.value = false
    selfUpdateViewModel.update(true)
}

/**
 * Only hides the dialog and requests no update.
 */
internal fun restartToUpdateDismissAction(
    restartToUpdateDialogVisible: MutableState<Boolean>
): (EventGenerator) -> Unit = {
    restartToUpdateDialogVisible.value = false
}
