/*
 * Builds the app's main dropdown menu as a composable by reading account, Enterprise and
 * self-update state from composition locals and flows, then rendering a Menu with an anchor.
 * Conditional item lists for the overridden-auth notice, the account entry and the self-update
 * entry are built first. They are joined in a fixed order with the static items (check for
 * updates, settings, about, FAQ, quit). Self-update clicks and the UpdateToolbox hotkey both go
 * through a local function whose result may open a restart dialog, and confirming that dialog
 * retries the update with true. A remembered tooltip flag is switched by the menu's open and close
 * callbacks and passed to the anchor.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Recomposes whenever any collected state changes, so every item list below is rebuilt from
 * current account, Enterprise and update state on each pass.
 */
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val jba = LocalAccountManager.current.jba
    val navigator = LocalNavigator.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val windowDescriptor = LocalWindowDescriptor.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    // This scope is tied to the composition, so a refresh launched from it is cancelled if
    // MainMenu leaves the composition.
    val scope = rememberCoroutineScope()

    // Reading .value from collectAsState still subscribes this composable, so logging in or out
    // rebuilds the account item.
    val activeAccount = jba.activeAccount.collectAsState().value
    val isConnectedToEnterprise = LocalEnterpriseConfigManager.current.isConnected.collectAsState().value

    val selfUpdates by selfUpdateViewModel.state.collectAsState()

    // Starts true so the anchor may show its tooltip until the menu is first opened; remember
    // keeps the value across recompositions.
    var displayTooltip  by remember { mutableStateOf(true) }
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }

    // Shared by the menu item click and the hotkey. The dialog flag is set only when update(false)
    // returns HasBlockers, and any other result clears it.
    fun onSelfUpdate() {
        val result = selfUpdateViewModel.update(false)
        restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
    }

    // Account dropdown item: log in when logged out, account info when logged in; hidden when connected to Enterprise
    val jbAccountMenuItems = if (isConnectedToEnterprise) {
        // With an Enterprise connection, both the account item and its separator are left out, so
        // the menu starts with the update or static items.
        emptyList()
    } else {
        listOf(
            if (activeAccount == null) {
                MenuItem(onClick = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    uriHandler.openUri(jba.initiateLogin())
                    navigator.navigate(Screen.Settings(highlightTarget = FormFields.Account, expand = true))
                }, accessibleName = i18n.tr("Log in to Toolbox App using your default browser")) {
                    Row {
                        Text(i18n.tr("Log in"))
                        Spacer(modifier = Modifier.width(0.25.unit))
                        Icon(
                            CrystalIcon.ExternalLink,
                            null,
                            modifier = Modifier.size(2.unit)
                        )
                    }
                }
            } else {
                // Logged in: the accessible name falls back to the email when fullName is empty.
                // For example, an empty fullName with email a@b gives "a@b: you are currently
                // logged in".
                MenuItem(onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        // Logs mustBeNull as false here, while the plain Settings item logs true
                        // for the same counter.
                        arrayOf(it.mustBeNull to false)
                    }
                    navigator.navigate(Screen.Settings(highlightTarget = FormFields.Account))
                }, accessibleName = i18n.tr(
                    "{{fullName}}: you are currently logged in",
                    "fullName" to activeAccount.fullName.ifEmpty { activeAccount.email })
                ) {
                    AccountDropdownItem(activeAccount)
                }
            },
            MenuSeparator()
        )
    }

    // Download update menu item
    val selfUpdateMenuItems = if (selfUpdates.updateAvailable) {
        // Used as the tooltip. The accessible variant below repeats the same wording but formats
        // the version with accessibleVersion().
        val updateMenuItemLabelText = if (selfUpdates.updateDownloaded) {
            i18n.tr("Install Toolbox App version {{version}}", "version" to selfUpdates.version)
        } else {
            i18n.tr("Download Toolbox App version {{version}}", "version" to selfUpdates.version)
        }
        val updateMenuItemLabelAccessibleText = if (selfUpdates.updateDownloaded) {
            i18n.tr(
                "Install Toolbox App version {{version}}",
                "version" to selfUpdates.version.accessibleVersion()
            )
        } else {
            i18n.tr(
                "Download Toolbox App version {{version}}",
                "version" to selfUpdates.version.accessibleVersion()
            )
        }
        // Branch order matters: updateDownloaded is checked first, so a downloaded update shows
        // the restart text even if updateRunning is also set. The progress branch needs both
        // running and a non-null progress flow.
        val updateMenuItemText = when {
            selfUpdates.updateDownloaded -> {
                i18n.tr("Restart Toolbox App to complete update")
            }

            selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> {
                // The value is scaled by 100 and truncated, so 0.457 shows as 45%. A null value
                // falls back to 0.
                val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
                val progressInPercents = (progress * 100).toInt()
                i18n.tr(
                    "Downloading update for Toolbox App… ({{progressInPercents}}%)",
                    "progressInPercents" to progressInPercents.toString()
                )
            }

            selfUpdates.updateRunning -> {
                i18n.tr("Updating…")
            }

            else -> {
                i18n.tr("Download update for Toolbox App")
            }
        }
        // While an update runs the item is disabled, which matches the hotkey effect at the end
        // being skipped in that state.
        listOf(
            MenuItem(
                enabled = !selfUpdates.updateRunning,
                onClick = {
                    onSelfUpdate()
                },
                tooltipText = updateMenuItemLabelText,
                accessibleName = updateMenuItemLabelAccessibleText
            ) {
                Row(Modifier.testTag("updateMenuItem")) {
                    alignedByBaseline { MainMenuSelfUpdate(selfUpdates) }
                    Spacer(Modifier.width(1.unit))
                    // The hotkey hint is shown only when the item can be clicked. A running update
                    // shows plain text instead.
                    if (selfUpdates.updateRunning) {
                        Text(
                            text = updateMenuItemText,
                            modifier = Modifier.alignByBaseline())
                    } else {
                        MenuItemWithHotkey(
                            updateMenuItemText,
                            UpdateToolbox,
                            Modifier.alignByBaseline())
                    }
                }
            },
            MenuSeparator()
        )
    } else {
        // No update available means neither the item nor its separator is added.
        emptyList()
    }

    // Overridden auth notification, shown when the Enterprise account is missing or expired and auth is overridden by the config
    val activeEnterpriseAccount = LocalAccountManager.current.enterprise.activeAccount.collectAsState().value
    val enterpriseConfig = LocalEnterpriseConfigManager.current.config.collectAsState().value
    val overriddenAuthNotification =
        activeEnterpriseAccount?.expired != false && isOverriddenAuth(enterpriseConfig)
    val expiredOverriddenAuthTokenMessages = if (overriddenAuthNotification) {
        listOf(
            MenuItem(separator = true, accessibleName = null, testTag = "mainMenuOverriddenAuthNotification") {
                HorizontalZebra(1.unit) {
                    Text(
                        i18n.tr(
                            "Your auth token has expired. Please contact your IT administrator to get your token refreshed and restart Toolbox App."
                        )
                    )
                }
            },
            MenuSeparator()
        )
    } else emptyList()

    // Check for updates menu item
    val checkForUpdatesMenuItem = MenuItem(
        onClick = { scope.launch { applicationsRefresher.refresh(withFakeEntries = false) } },
        accessibleName = i18n.tr("Check for updates")
    ) { MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates) }

    // Settings menu item
    val settingsMenuItem = MenuItem(onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { arrayOf(it.mustBeNull to true) }
        navigator.navigate(Screen.Settings())
    }, accessibleName = i18n.tr("Settings")) {
        // MenuItemWithHotkey shows the label together with the NavigateToSettings hotkey hint.
        MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
    }

    // About menu item
    val aboutMenuItem = MenuItem(i18n.tr("About")) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { arrayOf(it.tab to SettingsTabs.About) }
        navigator.navigate(Screen.Settings(SettingsTabs.About))
    }

    // FAQ menu item
    val faqMenuItem = MenuItem(onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) { arrayOf(it.open to true) }
        uriHandler.openUri("https://help.example/questions")
    },
        accessibleName = i18n.tr("FAQ: open in the browser")
    ) { Row {
        // The external-link icon has a null content description; the item's accessible name
        // already says it opens in the browser.
        Text(i18n.tr("FAQ"))
        Spacer(modifier = Modifier.width(0.25.unit))
        Icon(
            CrystalIcon.ExternalLink,
            null,
            modifier = Modifier.size(2.unit)
        )
    } }

    // Quit menu item
    val quitAppMenuItem = MenuItem(onClick = {
        windowDescriptor.isVisible = false
        exitTrigger.triggerExit("Quit in Main Menu clicked")
    }, accessibleName = i18n.tr("Quit")) { MenuItemWithHotkey(i18n.tr("Quit"), QuitApp) }

    // Menu with both static and dynamic elements
    val items = expiredOverriddenAuthTokenMessages + jbAccountMenuItems + selfUpdateMenuItems +
        listOf(
            checkForUpdatesMenuItem,
            settingsMenuItem,
            aboutMenuItem,
            faqMenuItem,
            MenuSeparator(),
            quitAppMenuItem
        )

    // Opening the menu turns the anchor tooltip off, and closing turns it back on, so the two
    // never overlap.
    Menu(items, Modifier.testTag("mainMenuButton"), onOpen = { displayTooltip = false }, onClose = { displayTooltip = true }) {
        // The anchor receives the update state and the notification flag along with the tooltip
        // flag.
        MainMenuAnchor(selfUpdates, overriddenAuthNotification, displayTooltip)
    }

    if (restartToUpdateDialogVisible) {
        // Counts are read from the current update state on each recomposition while the dialog is
        // visible.
        val activeConnectionsCount = selfUpdates.activeConnectionsCount
        val nonIdleToolsCount = selfUpdates.nonIdleToolsCount
        RestartToUpdateDialog(
            activeConnectionsCount,
            nonIdleToolsCount,
            {
                // Confirm hides the dialog and calls update(true); the dismiss callback below only
                // hides it.
                restartToUpdateDialogVisible = false
                selfUpdateViewModel.update(true)
            },
            {
                restartToUpdateDialogVisible = false
            }
        )
    }

    // The hotkey is composed only while an update is available and not running. When this turns
    // false, HotkeyEffect is no longer called, so the shortcut no longer triggers onSelfUpdate.
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, ::onSelfUpdate)
    }
}
