/*
 * Builds the main drop-down menu from services read out of composition locals, the collected
 * self-update state and the active account. Entries go into one list in a fixed order: an account
 * entry (unless an enterprise connection exists), an update entry (only when an update is
 * available) and then the fixed items. Menu renders that list with an anchor whose tooltip flag is
 * flipped by the menu's show and hide callbacks. The whole list is rebuilt on every recomposition,
 * so changes in account, enterprise or update state show up without extra bookkeeping.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.LocalApplicationWindow as localApplicationWindow

/**
 * The main menu: the account entry, the self-update entries, the regular items
 * and the anchor with its tooltip.
 */
@Composable
fun MainMenu(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val navigator = LocalNavigator.current
    val localApplicationsRefresher = LocalApplicationsRefresher.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val localApplicationWindow = localApplicationWindow.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    val scope = rememberCoroutineScope()
    // Delegated state: each change to the self-update state recomposes this function and rebuilds
    // the list below.
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    // Remembered across recompositions and starts true; the menu callbacks set it false on hide
    // and true on show, and the anchor receives it as its tooltip flag.
    var tooltipVisible by remember { mutableStateOf(true) }

    // Both the update entry's click and the hotkey call this lambda. It reads selfUpdates through
    // the delegate when invoked, so a request made after an update has started does nothing.
    val handleUpdateRequest = {
        if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
            selfUpdateViewModel.update()
        }
    }

    // Null means no one is logged in, which picks the login entry over the account entry below.
    val account = jba.activeAccount.collectAsState().value

    // Collects only the conditional leading entries; the fixed items are appended at the end.
    val elements = mutableListOf<MenuItem>()
    // While connected to an enterprise server, neither the account entry nor its delimiter is
    // added.
    val isEnterprise by LocalEnterpriseConfigManager.current.isConnected().collectAsState()
    if (!isEnterprise) {
        val dropdownItem = if (account == null) {
            // Login entry: logs a LOGIN counter, opens the browser with the URI from
            // initiateLogin, then moves to Settings scrolled to the account field with the notice
            // flag set.
            MenuItem(
                onClick = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    uriHandler.openUri(jba.initiateLogin())
                    navigator.navigate(Screen.Settings(scrollToField = FormFields.Account, isJbaNotice = true))
                },
                accessibleText = i18n.tr("Log in to Toolbox App using your default browser"),
                content = {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(text = i18n.tr("Log in"))
                        Spacer(modifier = Modifier.width(0.25.unit))
                        // The icon has no content description because the entry's accessible text
                        // already says the browser will open.
                        Icon(CrystalIcon.ExternalLink, contentDescription = null, modifier = Modifier.size(2.unit))
                    }
                }
            )
        } else {
            // Account entry: the spoken label uses the full name and falls back to the email when
            // the name is empty. For example, an account with an empty name and email a@b reads
            // "a@b: you are currently logged in".
            MenuItem(
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        accountSettingsField(it)
                    }
                    navigator.navigate(Screen.Settings(scrollToField = FormFields.Account))
                },
                accessibleText = i18n.tr(
                    "{{fullName}}: you are currently logged in",
                    "fullName" to account.fullName.ifEmpty { account.email }
                ),
                content = {
                    AccountDropdownItem(account)
                }
            )
        }
        // The delimiter separates the account entry from the rest and is added only together with
        // it.
        elements.addAll(listOf(
            dropdownItem,
            MenuDelimiter()
        ))
    }

    // The update entry stays visible while an update runs but is disabled, so it cannot be clicked
    // twice.
    if (selfUpdates.updateAvailable) {
        val updateMenuItemText = i18n.tr("Update Toolbox App to {{version}}", "version" to selfUpdates.version)
        // Uses the same template as the tooltip, but the version goes through accessibleVersion,
        // so the spoken text can differ from the visible one.
        val updateMenuItemAccessibleText =
            i18n.tr("Update Toolbox App to {{version}}", "version" to accessibleVersion(selfUpdates.version))
        elements.addAll(listOf(
            MenuItem(
                enabled = !selfUpdates.updateRunning,
                tooltip = updateMenuItemText,
                accessibleText = updateMenuItemAccessibleText,
                onClick = handleUpdateRequest,
                content = {
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.testTag("updateMenuItem")) {
                        // The indicator and the label both align to the text baseline, so the
                        // indicator sits level with the first line of the label.
                        alignedByBaseline {
                            Indicator()
                        }
                        Spacer(modifier = Modifier.width(1.unit))
                        MenuItemWithHotkey(i18n.tr("Update Toolbox App"), UpdateToolbox, Modifier.alignByBaseline())
                    }
                }
            ),
            MenuDelimiter()
        ))
    }

    // Always present, in this order. "Check for updates" launches the refresh in the
    // composition-bound scope, so the work is cancelled if the menu leaves composition. "Quit"
    // hides the window before it triggers exit.
    val items = listOf<MenuItem>(
        MenuItem(
            onClick = {
                scope.launch { localApplicationsRefresher.refreshApplications() }
            },
            accessibleText = i18n.tr("Check for updates"),
            content = {
                MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
            }
        ),
        MenuItem(
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    // Each settings-related entry logs under the same selfSettings counter; only
                    // the field builder differs, which tells them apart.
                    settingsField(it)
                }
                navigator.navigate(Screen.Settings())
            },
            accessibleText = i18n.tr("Settings"),
            content = {
                MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
            }
        ),
        MenuItem(
            text = i18n.tr("About"),
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    // Opens Settings directly on the About tab instead of the default tab.
                    aboutField(it)
                }
                navigator.navigate(Screen.Settings(tab = SettingsTabs.About))
            }
        ),
        MenuItem(
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) { faqField(it) }
                uriHandler.openUri("https://jb.gg/toolbox-app-faq")
            },
            accessibleText = i18n.tr("FAQ: open in the browser"),
            content = {
                Row(verticalAlignment = Alignment.Top) {
                    // The trailing icon marks the entry as one that leaves the app for the
                    // browser.
                    Text(i18n.tr("FAQ"))
                    Spacer(modifier = Modifier.width(0.25.unit))
                    Icon(CrystalIcon.ExternalLink, contentDescription = null, modifier = Modifier.size(2.unit))
                }
            }
        ),
        MenuDelimiter(),
        MenuItem(
            onClick = {
                localApplicationWindow.window?.isVisible = false
                exitTrigger.triggerExit("Quit in Main Menu clicked")
            },
            accessibleText = i18n.tr("Quit"),
            content = {
                MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
            }
        )
    )

    // Conditional entries come first, so the account and update entries always sit above the fixed
    // items.
    val menuItems = elements + items
    // The hide and show lambdas are remembered so Menu gets the same instances on each
    // recomposition.
    Menu(
        menuItems,
        onMenuHide = remember { { tooltipVisible = false } },
        onMenuShow = remember { { tooltipVisible = true } },
        anchor = {
            MainMenuAnchor(
                updateAvailable = selfUpdates.updateAvailable,
                tooltip = tooltipVisible
            )
        }
    )

    // The update hotkey is registered only while an update can be started; when this condition
    // turns false, the effect leaves composition and the shortcut stops working.
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}
