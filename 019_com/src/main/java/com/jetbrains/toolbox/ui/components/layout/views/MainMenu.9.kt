package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.LocalHighlightController

// Settings, help and update entries; the quit entry is added only outside wide mode.
@Composable
private fun buildGeneralMenuItems(): List<MenuItem> {
    val help: HighlightController = LocalHighlightController.current
    val stats = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val refresher = LocalApplicationsRefresher.current
    val wideMode = LocalWideMode.current
    val window = LocalWindowDescriptor.current
    val lifecycleTracker = LocalLifecycleTracker.current
    val scope = rememberCoroutineScope()

    val settingsItem = MenuItem(
        name = i18n.tr("Settings"),
        label = { MenuItemWithHotkey(i18n.tr("Settings"), shortcut = NavigateToSettings) },
        action = remember(stats, navigator) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) { mainMenu = FusFieldDescriptions.MainMenu.SETTINGS }
                // Opening settings from the menu also counts as a settings-open event, like the
                // Help entry below.
                stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusFieldDescriptions.UISettings.Action.OPEN
                }
                navigator.navigate(Screen.Settings())
            }
        },
        key = "SETTINGS_MENU_ITEM"
    )

    val helpItem = MenuItem(
        name = i18n.tr("Help"),
        key = "HELP_MENU_ITEM",
        action = remember(stats, help, navigator) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) { mainMenu = FusFieldDescriptions.MainMenu.HELP }
                stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusFieldDescriptions.UISettings.Action.OPEN
                }
                // Highlights the Help field, then opens settings on the About tab.
                help.request(FormFields.Help)
                navigator.navigate(Screen.Settings(SettingsTabs.About))
            }
        }
    )

    val checkForUpdatesItem = MenuItem(
        name = i18n.tr("Check for updates"),
        label = { MenuItemWithHotkey(i18n.tr("Check for updates"), shortcut = CheckForUpdates) },
        key = "CHECK_FOR_UPDATES_MENU_ITEM",
        action = remember(stats, scope, refresher) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    mainMenu = FusFieldDescriptions.MainMenu.CHECK_FOR_UPDATES
                }
                // The check runs in the composition's coroutine scope, so it is cancelled if this
                // menu leaves composition, and the click handler returns without waiting for it.
                scope.launch {
                    launchUpdateCheck(refresher)
                }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        }
    )

    val additionalMenuItems = listOf(
        settingsItem,
        helpItem,
        checkForUpdatesItem
    )

    // The separator goes with the quit entry, so wide mode leaves no trailing separator.
    val quitMenuItems = if (wideMode) listOf() else listOf(
        MenuSeparator(),
        MenuItem(
            name = i18n.tr("Quit"),
            label = { MenuItemWithHotkey(i18n.tr("Quit"), shortcut = QuitApp) },
            key = "QUIT_MENU_ITEM",
            action = remember(stats, window, lifecycleTracker) {
                {
                    stats.logger.logVararg(Fus.Counters.UI.mainMenu) { mainMenu = FusFieldDescriptions.MainMenu.QUIT }
                    // The window is hidden before the exit request, so it disappears at once even
                    // if shutdown takes longer.
                    window.setVisible(false)
                    lifecycleTracker.uiExitRequest("Quit in Main Menu clicked")
                }
            }
        )
    )

    return additionalMenuItems + quitMenuItems
}
