/*
 * Builds the application's main dropdown menu as a composable. It reads managers from composition
 * locals and collects the self-update, active-account and enterprise-connection flows as state.
 * From these it assembles one list of menu items, which Menu renders under an anchor. The items
 * are concatenated in a fixed order: an account section that is dropped when connected to an
 * enterprise, an update section that appears only when an update is available, then
 * check-for-updates, settings, about, FAQ and quit. Clicks log statistics, open browser URIs,
 * navigate, or launch background work, and because every flow is read through collectAsState, the
 * list is rebuilt on recomposition whenever those flows emit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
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
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink

@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val window = LocalApplicationWindow.current
    val i18n = LocalI18n.current

    val exitTrigger = LocalExitTrigger.current

    // Coroutine scope bound to this composable's place in composition; account, settings and about
    // click handlers launch their work on it.
    val localScope = rememberCoroutineScope()

    val selfUpdates = selfUpdateViewModel.state.collectAsState()

    // Shared by the update menu item and the hotkey below; it rechecks the state at call time, so
    // triggering it while an update is already running, or when none is available, does nothing.
    val handleUpdateRequest = {
        if (selfUpdates.value.updateAvailable && !selfUpdates.value.updateRunning) {
                selfUpdateViewModel.update()
            }
    }

    // Null means no account is logged in, which selects the login item below instead of the
    // account item.
    val activeAccount = jba.activeAccount.collectAsState().value

    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val isConnectedToEnterprise = enterpriseConfigManager.isConnected().collectAsState()

    // When connected to an enterprise configuration, the whole account section, including its
    // trailing delimiter, is replaced by an empty list.
    val jbAccountMenuItems = if (isConnectedToEnterprise.value) {
        emptyList()
    } else {
        val accountDropdownItem = if (activeAccount == null) {
            // Logs the login click, opens the URI returned by jba.initiateLogin() in the browser,
            // then navigates to Settings with the account form field targeted and accountClicked
            // set.
            MenuItem(
                onClick = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    uriHandler.openUri(jba.initiateLogin())
                    navigator.navigate(Screen.Settings(directFormField = FormFields.Account, accountClicked = true))
                },
                contentDescription = i18n.tr("Log in to Toolbox App using your default browser")
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(i18n.tr("Log in"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(
                        Icon.ExternalLink,
                        null,
                        modifier = Modifier.size(2.unit)
                    )
                }
            }
        } else {
            MenuItem(
                onClick = {
                    localScope.launch(Dispatchers.IO) {
                        accountMenuAction(statisticsManager, navigator)
                    }
                },
                contentDescription = i18n.tr(
                    "{{fullName}}: you are currently logged in",
                    "fullName" to activeAccount.fullName.ifEmpty { activeAccount.email }
                )
            ) {
                AccountDropdownItem(activeAccount)
            }
        }

        listOf(
            accountDropdownItem,
            MenuDelimiter()
        )
    }

    // The update section exists only while an update is available; otherwise nothing, not even a
    // delimiter, is added.
    val selfUpdateMenuItems = if (selfUpdates.value.updateAvailable) {
        val updateMenuItemText = i18n.tr(
            "Update Toolbox App to {{version}}",
            "version" to selfUpdates.value.version
        )
        // Uses the same template as the visible text, but the version passes through
        // accessibleVersion for the content description.
        val updateMenuItemAccessibleText = i18n.tr(
            "Update Toolbox App to {{version}}",
            "version" to accessibleVersion(selfUpdates.value.version)
        )

        // The first argument is the negation of updateRunning, so the item's state follows whether
        // an update is in progress; handleUpdateRequest still guards itself in case it is called
        // anyway.
        listOf(
            MenuItem(
                !selfUpdates.value.updateRunning,
                false,
                handleUpdateRequest,
                updateMenuItemText,
                updateMenuItemAccessibleText
            ) {
                Row(modifier = Modifier.testTag("updateMenuItem"), verticalAlignment = Alignment.Top) {
                    // Draws the app icon with a red circular badge showing "1", with the badge
                    // centred on the icon.
                    AlignableByBaseline {
                        baseline {
                            AppIcon()
                        }

                        center {
                            Box {
                                // The outer box clips to a circle and draws a 1 dp red border; the
                                // inner box fills the same circle in red and centres white text
                                // whose size is 1.25 units converted to sp.
                                Box(Modifier.clip(CircleShape).size(1.75.unit).border(1.dp, Color.Red, CircleShape)) {
                                    Box(
                                        Modifier.background(Color.Red, CircleShape)
                                            .padding(1.dp)
                                            .size(1.75.unit)
                                    ) {
                                        Text(
                                            "1",
                                            color = Color.White,
                                            fontSize = 1.25.unit.value.sp,
                                            modifier = Modifier.align(Alignment.Center)
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.width(1.unit))
                    // alignByBaseline lines this label up with the icon's baseline within the row.
                    MenuItemWithHotkey(i18n.tr("Update Toolbox App"), UpdateToolbox, Modifier.alignByBaseline())
                }
            },
            MenuDelimiter(),
        )
    } else {
        emptyList()
    }

    // The order of concatenation fixes the display order: account items first, then update items,
    // then the fixed entries ending with Quit.
    val menuItems = jbAccountMenuItems + selfUpdateMenuItems + listOf(
        MenuItem(
            contentDescription = i18n.tr(
                "Check for updates"
            ),
            onClick = {
                applicationManager.launch {
                    runUpdateCheck(applicationManager)
                }
            }
        ) {
            MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
        },
        MenuItem(
            contentDescription = i18n.tr("Settings"),
            onClick = {
                localScope.launch(Dispatchers.IO) {
                    settingsAction(statisticsManager, navigator)
                }
            }
        ) {
            MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
        },
        MenuItem(
            text = i18n.tr("About"),
            onClick = {
                localScope.launch(Dispatchers.IO) {
                    aboutAction(statisticsManager, navigator)
                }
            }
        ),
        MenuItem(
            contentDescription = i18n.tr(
                "FAQ: open in the browser"
            ),
            onClick = {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.toolOpenWebsite,
                    { action: FusFieldDescriptions.UIToolAction -> faqToolActionField(action) }
                )
                uriHandler.openUri("https://faq.example/toolbox-app-faq")
            }
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(i18n.tr("FAQ"))
                Spacer(Modifier.width(0.25.unit))
                Icon(
                    Icon.ExternalLink,
                    null,
                    modifier = Modifier.size(2.unit)
                )
            }
        },
        MenuDelimiter(),
        MenuItem(
            contentDescription = i18n.tr("Quit"),
            onClick = {
                val applicationWindow = window.window
                applicationWindow?.setVisible(false)
                exitTrigger.triggerExit("Quit in Main Menu clicked")
            }
        ) {
            MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
        }
    )

    Menu(
        menuItems,
        rippleEffect = rememberRipple(bounded = false, radius = 1.5.unit)
    ) {
        // The anchor receives the current self-update state, so it recomposes whenever that state
        // changes.
        MainMenuAnchor(selfUpdates.value)
    }

    // The hotkey effect is composed only while an update is available and not running, which
    // matches the condition inside handleUpdateRequest.
    if (selfUpdates.value.updateAvailable && !selfUpdates.value.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}
