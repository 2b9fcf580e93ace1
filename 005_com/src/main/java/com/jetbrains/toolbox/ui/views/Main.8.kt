/*
 * Builds the main menu as a Compose composable. It reads account, enterprise, navigation,
 * statistics and self-update services from composition locals and assembles an ordered list of
 * menu items, some of which appear only under certain conditions. It passes that list to Menu with
 * an anchor that reflects update and login state. A shared update handler drives both the update
 * menu item and its hotkey. When the handler reports blockers, a restart dialog is shown below the
 * menu.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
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
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Recomposes whenever a collected flow changes, such as the self-update state, the active
 * accounts, or the enterprise connection and config, and it rebuilds the whole item list each
 * time. Each remember keeps an action lambda stable across those recompositions while its keys
 * stay the same.
 */
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val accountManager = LocalAccountManager.current
    val jbAccountProvider = accountManager.jba
    val navigator = LocalNavigator.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val window = LocalWindowDescriptor.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    val appLifecycleTracker = LocalLifecycleTracker.current
    val localScope = rememberCoroutineScope()
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    // Starts true, is set false when the menu is dismissed and true again when it is shown. It is
    // only read by MainMenuAnchor.
    val displayTooltip = remember { mutableStateOf(true) }
    // Only handleUpdateRequest sets this to true, and only the two dialog callbacks clear it.
    val restartToUpdateDialogVisible = remember { mutableStateOf(false) }

    // The update menu item and the UpdateToolbox hotkey share this handler, so both take the same
    // path. It calls update(false) and assigns the dialog flag from the result: HasBlockers opens
    // the restart dialog, and any other result sets the flag to false.
    val handleUpdateRequest: () -> Unit = remember(selfUpdateViewModel) {
        {
            val result = selfUpdateViewModel.update(false)
            restartToUpdateDialogVisible.value =
                result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }


    // Reading .value from collectAsState makes the menu recompose when the active jba account
    // changes.
    val jbAccount = jbAccountProvider.activeAccount.collectAsState().value

    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val isConnectedToEnterprise by enterpriseConfigManager.isConnected.collectAsState()
    // An enterprise connection removes the account section entirely. Otherwise the section holds
    // either the log-in item or the account item, and each is followed by its own separator.
    val jbAccountMenuItems = if (isConnectedToEnterprise) {
        listOf()
    } else {
        if (jbAccount == null) {
            listOf(
                MenuItem(
                    onAction = remember(statisticsManager, uriHandler, jbAccountProvider, navigator) {
                        {
                            // Always logs MOUSE as the generator, whichever input triggered the
                            // action.
                            statisticsManager.logger.log(
                                Fus.Counters.UI.jetBrainsAccount,
                                FusEnums.UIAction.LOGIN,
                                FusEnums.UIGenerator.MOUSE
                            )
                            // initiateLogin supplies the URI that opens in the browser. The app
                            // then switches to settings with the account field highlighted and
                            // createLogin set.
                            uriHandler.openUri(jbAccountProvider.initiateLogin())
                            navigator.navigate(Screen.Settings(highlight = FormFields.Account, createLogin = true))
                        }
                    },
                    accessibleText = i18n.tr("Log in to Toolbox App using your default browser"),
                    content = {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(i18n.tr("Log in"))
                            Spacer(Modifier.width(0.25.unit))
                            Icon(GenericImageKeys.ExternalLink, null, modifier = Modifier.size(2.unit))
                        }
                    }
                ),
                MenuSeparator()
            )
        } else {
            listOf(
                MenuItem(
                    onAction = remember(statisticsManager, navigator) {
                        {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { withLoggedIn(true) }
                            navigator.navigate(Screen.Settings(highlight = FormFields.Account))
                        }
                    },
                    accessibleText = i18n.tr(
                        "{{fullName}}: you are currently logged in",
                        "fullName" to jbAccount.fullName.ifEmpty { jbAccount.email }
                    ),
                    content = {
                        AccountDropdownItem(jbAccount)
                    }
                ),
                MenuSeparator()
            )
        }
    }

    // Three texts are chosen here: the tooltip, the accessible text and the visible label. The
    // tooltip uses the raw version, while the accessible text uses accessibleVersion(). Without an
    // available update the section is an empty list.
    val selfUpdateMenuItems = if (selfUpdates.updateAvailable) {
        val updateMenuItemTooltipText: String
        val updateMenuItemAccessibleText: String
        val updateMenuItemText: String

        // A downloaded update always gets the install wording and the restart label, whatever
        // updateRunning says.
        if (selfUpdates.updateDownloaded) {
            updateMenuItemTooltipText =
                i18n.tr("Install Toolbox App version {{version}}", "version" to selfUpdates.version)
            updateMenuItemAccessibleText = i18n.tr(
                "Install Toolbox App version {{version}}",
                "version" to selfUpdates.version.accessibleVersion()
            )
            updateMenuItemText = i18n.tr("Restart Toolbox App to complete update")
        } else {
            updateMenuItemTooltipText =
                i18n.tr("Download Toolbox App version {{version}}", "version" to selfUpdates.version)
            updateMenuItemAccessibleText = i18n.tr(
                "Download Toolbox App version {{version}}",
                "version" to selfUpdates.version.accessibleVersion()
            )
            // The progress flow is nullable, so its fraction is collected only while it exists.
            // The value is truncated toward zero: 0.457 gives (45.7).toInt() = 45, shown as "45%".
            if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
                val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0F
                val progressInPercents = (progress * 100).toInt()
                updateMenuItemText = i18n.tr(
                    "Downloading update for Toolbox App… ({{progressInPercents}}%)",
                    "progressInPercents" to progressInPercents.toString()
                )
            } else if (selfUpdates.updateRunning) {
                updateMenuItemText = i18n.tr("Updating…")
            } else {
                updateMenuItemText = i18n.tr("Download update for Toolbox App")
            }
        }

        // The item is disabled while an update runs, so its action cannot fire again mid-update.
        // The hotkey is likewise registered only when nothing is running.
        listOf(
            MenuItem(
                enabled = !selfUpdates.updateRunning,
                onAction = handleUpdateRequest,
                tooltip = updateMenuItemTooltipText,
                accessibleText = updateMenuItemAccessibleText,
                content = {
                    Row(Modifier.testTag("updateMenuItem"), verticalAlignment = Alignment.Top) {
                        alignedByBaseline {
                            SelfUpdateIcon(selfUpdates)
                        }
                        Spacer(Modifier.width(1.unit))
                        // While an update runs, the label is plain text without a hotkey hint,
                        // which matches the hotkey being unregistered at that time.
                        if (selfUpdates.updateRunning) {
                            Text(updateMenuItemText, Modifier.alignByBaseline())
                        } else {
                            MenuItemWithHotkey(updateMenuItemText, UpdateToolbox, Modifier.alignByBaseline())
                        }
                    }
                }
            ),
            MenuSeparator()
        )
    } else listOf()

    val accountEnterpriseProvider = accountManager.enterprise
    val activeEnterpriseAccount by accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()

    // No valid enterprise account while the enterprise config overrides authentication
    val overriddenAuthNotification =
        ((activeEnterpriseAccount == null) || activeEnterpriseAccount?.expired == true)
                && enterpriseConfig.isOverriddenAuth

    // The notice has no action and is marked active. Its fixed id identifies it among the menu
    // items, and when it is present it is placed first.
    val expiredOverriddenAuthTokenMessage =
        if (overriddenAuthNotification)
            listOf(
                MenuItem(
                    active = true,
                    accessibleText = null,
                    id = "mainMenuOverriddenAuthNotification",
                    content = {
                        HorizontalZebra(1.unit) {
                            Text(i18n.tr("Your Toolbox App login has expired"))
                        }
                    }
                ),
                MenuSeparator()
            )
        else listOf()

    // Items go in this order: login notice, account, update, check for updates, settings, about,
    // FAQ, separator, quit. Each conditional section brings its own trailing separator, so an
    // empty section leaves no doubled separator.
    val menuItems = mutableListOf<MenuItem>().apply {
        addAll(expiredOverriddenAuthTokenMessage)
        addAll(jbAccountMenuItems)
        addAll(selfUpdateMenuItems)
        add(
            MenuItem(
                onAction = remember(localScope, applicationsRefresher) {
                    { localScope.launch { applicationsRefresher.refresh() } }
                },
                accessibleText = i18n.tr("Check for updates"),
                content = {
                    MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
                }
            ))
        add(
            MenuItem(
                onAction = remember(statisticsManager, navigator) {
                    {
                        // Settings and About log the same selfSettings counter with action OPEN.
                        // They differ only in which settings tab they navigate to.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                            action = FusEnums.UIAction.OPEN
                        }
                        navigator.navigate(Screen.Settings())
                    }
                },
                accessibleText = i18n.tr("Settings"),
                content = {
                    MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
                }
            ))

        // About passes its label positionally and supplies no custom content or accessible text.
        add(
            MenuItem(
                i18n.tr("About"),
                onAction = remember(statisticsManager, navigator) {
                    {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                            action = FusEnums.UIAction.OPEN
                        }
                        navigator.navigate(Screen.Settings(SettingsTabs.About))
                    }
                }
            ))

        add(
            MenuItem(
                onAction = remember(statisticsManager, uriHandler) {
                    {
                        // The website counter is logged before the external help page opens
                        // through uriHandler.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                            action = FusEnums.UIAction.OPEN_WEBSITE
                        }
                        uriHandler.openUri("https://help.example/app-faq")
                    }
                },
                accessibleText = i18n.tr("FAQ: open in the browser"),
                content = {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(i18n.tr("FAQ"))
                        Spacer(Modifier.width(0.25.unit))
                        Icon(GenericImageKeys.ExternalLink, null, modifier = Modifier.size(2.unit))
                    }
                }
            ))

        add(MenuSeparator())

        add(
            MenuItem(
                onAction = remember(window, appLifecycleTracker) {
                    {
                        // The window is hidden first, and the exit request then goes through the
                        // lifecycle tracker with a fixed reason string.
                        window.isVisible = false
                        appLifecycleTracker.uiExitRequest("Quit in Main Menu clicked")
                    }
                },
                accessibleText = i18n.tr("Quit"),
                content = {
                    MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
                }
            ))
    }

    // The anchor receives the update state, the login notification flag and the current tooltip
    // flag, so it can show indicators next to the menu button.
    Menu(
        items = menuItems,
        modifier = Modifier.testTag("mainMenuButton"),
        onDismiss = remember { { displayTooltip.value = false } },
        onShow = remember { { displayTooltip.value = true } },
    ) {
        MainMenuAnchor(selfUpdates, overriddenAuthNotification, displayTooltip.value)
    }

    // The dialog shows the active connection and non-idle tool counts from the update state. Both
    // callbacks hide the dialog. Only onEvent calls restartToUpdate, passing true only for
    // mouse-generated events.
    if (restartToUpdateDialogVisible.value) {
        RestartToUpdateDialog(
            activeConnectionsCount = selfUpdates.activeConnectionsCount,
            nonIdleToolsCount = selfUpdates.nonIdleToolsCount,
            onEvent = remember(selfUpdateViewModel) {
                { generator: EventGenerator ->
                    restartToUpdateDialogVisible.value = false
                    selfUpdateViewModel.restartToUpdate(generator == EventGenerator.MOUSE)
                }
            },
            onDismiss = remember {
                { _: EventGenerator -> restartToUpdateDialogVisible.value = false }
            }
        )
    }

    // The update hotkey is bound only when an update is available and not yet running, and it
    // calls the same handler as the menu item.
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}
