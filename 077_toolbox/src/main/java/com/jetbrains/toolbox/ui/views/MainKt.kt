/*
 * Builds the app's main dropdown menu as a composable. It pulls managers, the navigator, the URI
 * handler, the window and translations from composition locals, and turns the self-update state
 * and the active account into Compose state. From these it assembles the menu's items section by
 * section. Item actions run in one of three places: on the menu's remembered coroutine scope, on
 * the application manager, or directly for browser links. The update hotkey is registered only
 * while an update can be started.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.LocalApplicationWindow as localApplicationWindow

// Main menu: account entries, the self-update entry and the general app actions.
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val window = localApplicationWindow.current
    val i18n = LocalI18n.current

    // Scope tied to this composition; coroutines launched from item actions are cancelled when
    // MainMenu leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Reading selfUpdates.value below makes the menu recompose whenever the view model publishes a
    // new update state.
    val selfUpdates = selfUpdateViewModel.state.collectAsState()
    // Keyed on the State holder, which keeps its identity across recompositions, so the lambda is
    // rarely rebuilt; it reads selfUpdates.value when called and so still sees the current state.
    // The menu item and the hotkey both go through this guard, so neither can start an update when
    // none is available or one is already running.
    val onSelfUpdateRequest = remember(selfUpdates, selfUpdateViewModel) {
        fun() {
            if (selfUpdates.value.updateAvailable && !selfUpdates.value.updateRunning) {
                selfUpdateViewModel.update()
            }
        }
    }

    // Read during composition, so logging in or out swaps the login item for the account item on
    // the next recomposition.
    val account = jba.activeAccount.collectAsState().value
    val isConnectedToEnterprise = LocalEnterpriseConfigManager.current.isConnected.collectAsState()

    // When connected to enterprise, the whole account section is dropped, its trailing delimiter
    // included.
    val jbAccountMenuItems = if (isConnectedToEnterprise.value) {
        listOf<MenuItem>()
    } else {
        listOf(
            if (account == null) {
                // Login first logs the UI counter with a mouse generator, then opens the URI
                // returned by jba.initiateLogin() in the browser, then navigates to Settings with
                // the Account field highlighted.
                MenuItem(
                    name = {
                        Row {
                            Text(i18n.tr("Log in"))
                            Spacer(Modifier.width(0.25.unit))
                            Icon(Icon.ExternalLink, null, Modifier.size(2.unit))
                        }
                    },
                    accessibleDescription = i18n.tr("Log in to Toolbox App using your default browser"),
                    action = {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.jetBrainsAccount,
                            FusEnums.UIAction.LOGIN,
                            FusEnums.UIGenerator.MOUSE
                        )
                        uriHandler.openUri(jba.initiateLogin())
                        navigator.navigate(Screen.Settings(field = FormFields.Account, highlight = true))
                    }
                )
            } else {
                // The accessible text falls back to the email when fullName is empty, so a blank
                // name still yields a readable description.
                MenuItem(
                    name = {
                        AccountDropdownItem(account)
                    },
                    accessibleDescription = i18n.tr(
                        "{{fullName}}: you are currently logged in",
                        "fullName" to account.fullName.ifEmpty { account.email }
                    ),
                    action = {
                        coroutineScope.launch(Dispatchers.IO) {
                            // Navigation to account settings runs on the IO dispatcher, off the UI
                            // thread.
                            openAccountSettings(statisticsManager, navigator)
                        }
                    }
                )
            },
            MenuDelimiter()
        )
    }

    // The version goes into the visible description as-is, while the screen-reader text uses its
    // accessibleVersion() form.
    val selfUpdateMenuItems = if (selfUpdates.value.updateAvailable) {
        val updateToolboxMenuItemText = i18n.tr("Update Toolbox App to {{version}}", "version" to selfUpdates.value.version)
        val updateToolboxMenuItemAccessibleText =
            i18n.tr(
                "Update Toolbox App to {{version}}",
                "version" to selfUpdates.value.version.accessibleVersion())

        // The item stays in the menu but is disabled while an update runs, and its action is the
        // shared guarded request.
        listOf(
            MenuItem(
                name = {
                    Row(Modifier.testTag("updateMenuItem")) {
                        // The arrow icon is baseline-aligned with the hotkey label, which receives
                        // Modifier.alignByBaseline() for the same purpose.
                        AlignableByBaseline({
                            ArrowDownIcon()
                        })
                        Spacer(Modifier.width(1.unit))

                        MenuItemWithHotkey(
                            i18n.tr("Update Toolbox App"),
                            UpdateToolbox,
                            Modifier.alignByBaseline()
                        )
                    }
                },
                description = updateToolboxMenuItemText,
                accessibleDescription = updateToolboxMenuItemAccessibleText,
                isEnabled = !selfUpdates.value.updateRunning,
                action = onSelfUpdateRequest
            ),
            MenuDelimiter()
        )
    } else {
        listOf()
    }

    // Sections are joined in a fixed order: account, update, then the fixed items. Each optional
    // section carries its own trailing delimiter, so an empty section leaves no doubled delimiter.
    val items = jbAccountMenuItems + selfUpdateMenuItems + listOf(
        MenuItem(
            name = {
                MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
            },
            accessibleDescription = i18n.tr("Check for updates"),
            action = {
                applicationManager.launch {
                    // This job is started through applicationManager.launch rather than the menu's
                    // coroutineScope.
                    runUpdateCheck(applicationManager)
                }
            }
        ),
        MenuItem(
            name = {
                MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
            },
            accessibleDescription = i18n.tr("Settings"),
            action = {
                coroutineScope.launch(Dispatchers.IO) {
                    openSettings(statisticsManager, navigator)
                }
            }
        ),
        MenuItem(
            name = i18n.tr("About"),
            action = {
                coroutineScope.launch(Dispatchers.IO) {
                    // About uses a plain string name and, unlike the other items, sets no
                    // accessibleDescription.
                    openAbout(statisticsManager, navigator)
                }
            }
        ),
        MenuItem(
            name = {
                Row {
                    Text(i18n.tr("FAQ"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(Icon.ExternalLink, null, Modifier.size(2.unit))
                }
            },
            accessibleDescription = i18n.tr("FAQ: open in the browser"),
            action = {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.toolOpenWebsite,
                    FusFieldDescriptions.UIToolAction::toolActionFieldOf
                )
                uriHandler.openUri("https://faq.example/app-faq")
            }
        ),
        MenuDelimiter(),
        MenuItem(
            name = {
                MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
            },
            accessibleDescription = i18n.tr("Quit"),
            action = {
                window.window?.isVisible = false
                coroutineScope.launch {
                    // The window has already been hidden synchronously, so the app disappears at
                    // once while quitToolbox runs on the scope's default dispatcher.
                    quitToolbox(statisticsManager)
                }
            }
        )
    )

    // The anchor receives the current update state, so it can reflect whether an update is
    // available.
    Menu(
        items = items,
        ripple = rememberRipple(bounded = false, radius = 1.5.unit),
        anchor = {
            MainMenuAnchor(selfUpdates.value)
        }
    )

    // The hotkey effect is part of the composition only under the same condition the guard checks,
    // so the hotkey is offered only while an update can actually start.
    if (selfUpdates.value.updateAvailable && !selfUpdates.value.updateRunning) {
        HotkeyEffect(UpdateToolbox, onSelfUpdateRequest)
    }
}
