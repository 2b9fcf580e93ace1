/*
 * Builds the application's main dropdown menu and the restart-to-update dialog that goes with it.
 * MainMenu joins item lists from private builder functions in a fixed order: expired-auth warning,
 * account items, general items, self-update items, then widget actions. Data arrives through
 * MainMenuCallbacks. The self-update view state is collected as Compose state and drives the
 * update item, the hotkey and the metadata handed to the anchor. Clicks on most items first log a
 * main-menu counter event tagged with the window name and then call the matching callback. The
 * update item's icon, label and accessible text come from mapping the view state to a
 * SelfUpdateMenuState.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.mainmenu.AccountMenuItemFactory
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * Renders the menu around a caller-supplied anchor. expanded is hoisted so the caller can open or
 * close the menu, and the account items close it through handleCloseMenuRequest. The anchor
 * receives MainMenuMetadata, which summarises the update state, the expired-auth flag, an
 * in-progress browser login and the update-check flag.
 */
@Composable
fun MainMenu(
    callbacks: MainMenuCallbacks,
    enabled: Boolean = true,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(1.unit),
    anchor: @Composable (MainMenuMetadata) -> Unit,
) {
    val selfUpdateViewModel = callbacks.selfUpdateViewModel
    val mainMenuViewModel = callbacks.mainMenuViewModel
    val statisticsManager = callbacks.statisticsManager

    // Each new SelfUpdateViewState recomposes this function, so the update item, the dialog counts
    // and the hotkey condition all read the same latest value.
    val appUpdates by selfUpdateViewModel.state.collectAsState()
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }
    // The first attempt passes false. If the view model answers HasBlockers, no update happens
    // here; the dialog is shown instead, and only its confirm button calls update(true). Any other
    // result hides the dialog. Keying on the view model reuses one lambda across recompositions.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            val result = selfUpdateViewModel.update(false)
            restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    // Keyed on the expanded state object, so a caller passing a different MutableState gets a
    // lambda that closes the right one.
    val handleCloseMenuRequest = remember(expanded) { { expanded.value = false } }

    val activeAccount = callbacks.activeAccount
    val overriddenAuthNotification = callbacks.overriddenAuthNotification

    // Builders with nothing to show return an empty list, and each non-empty builder brings its
    // own separators. Because of that, the concatenation order alone fixes the layout, and no
    // stray separators appear for missing sections.
    Menu(
        buildExpiredAuthWarningMenuItems(overriddenAuthNotification) +
                buildAccountMenuItems(
                    activeAccount,
                    callbacks,
                    statisticsManager,
                    handleCloseMenuRequest
                ) +
                buildGeneralMenuItems(mainMenuViewModel, callbacks, statisticsManager) +
                buildSelfUpdateMenuItems(
                    appUpdates,
                    statisticsManager,
                    handleUpdateRequest,
                    callbacks::onOpenWhatsNewInApp,
                ) +
                buildWidgetMenuItems(),
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expanded = expanded,
        anchorIndication = anchorIndication,
    ) {
        // browserLogin is true for either authenticating account variant, JetBrains or enterprise,
        // and false for every other account.
        anchor(
            MainMenuMetadata(
                updatesAvailable = appUpdates,
                hasExpiredAuth = overriddenAuthNotification,
                browserLogin = activeAccount is Account.JetBrainsAuthenticating
                        || activeAccount is Account.EnterpriseAuthenticating,
                isCheckinForUpdates = callbacks.isCheckingForUpdate
            )
        )
    }

    // The counts are read from the current state on each recomposition, so they change while the
    // dialog is open if the view state changes.
    if (restartToUpdateDialogVisible) {
        val activeConnectionsCount = appUpdates.activeConnectionsCount
        val nonIdleToolsCount = appUpdates.nonIdleToolsCount
        // The dialog is hidden before update(true) runs. The explicit Unit makes the lambda return
        // Unit rather than the update result.
        val onRestartRequest =
            remember(selfUpdateViewModel) {
                { _: EventGenerator ->
                    restartToUpdateDialogVisible = false
                    selfUpdateViewModel.update(true)
                    Unit
                }
            }
        // Cancelling only hides the dialog and leaves the pending update untouched, so the user
        // can retry from the menu or the hotkey.
        val onRestartCancel = remember { { _: EventGenerator -> restartToUpdateDialogVisible = false } }
        RestartToUpdateDialog(
            activeConnectionsCount,
            nonIdleToolsCount,
            onRestartRequest,
            onRestartCancel,
        )
    }

    // The hotkey is registered only while an update is available and none is running. It calls the
    // same handler as the menu item, so it also goes through the blocker check.
    if (appUpdates.updateAvailable && !appUpdates.updateRunning) {
        UpdateToolbox.HotkeyEffect(onEvent = handleUpdateRequest)
    }
}

/**
 * Converts the two widget actions into menu items. A leading separator is added only when the
 * conversion yields at least one item, so an empty result adds nothing to the menu.
 */
@Composable
private fun buildWidgetMenuItems(): List<MenuItem> {
    val ctx = LocalActionContext.current
    val actionScope = LocalActionScope.current
    return actionMenuItems(
        listOf(
            ActionItem.Item(UIActions.widgetOpenFullApp, null),
            ActionItem.Separator,
            ActionItem.Item(UIActions.widgetQuit, null),
        ),
        ctx,
        actionScope,
    ).let { if (it.isEmpty()) it else listOf(MenuSeparator()) + it }
}

@Composable
private fun buildExpiredAuthWarningMenuItems(overriddenAuthNotification: Boolean): List<MenuItem> {
    // With the flag off, the section is empty and no separator is added. With it on, a checked
    // warning row and a separator sit at the very top of the menu.
    if (!overriddenAuthNotification) return emptyList()
    val i18n = LocalI18n.current
    return listOf<MenuItem>(
        MenuItem(
            id = "OVERRIDDEN_AUTH_NOTIFICATION",
            checked = true,
            content = {
                SpacedRow(1.unit) {
                    Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
                    Text(
                        i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue."),
                    )
                }
            },
            accessibleText = null,
        ),
        MenuSeparator(),
    )
}

@Composable
private fun buildAccountMenuItems(
    account: Account,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
): List<MenuItem> {
    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name

    val accountItem = AccountMenuItemFactory(
        account = account,
        callbacks = callbacks,
        statisticsManager = statisticsManager,
        onCloseMenuRequest = onCloseMenuRequest,
    )

    // No second item is built for anonymous or authenticating JetBrains accounts. Every other
    // account gets an "Account" entry that logs the click and opens the account settings through
    // onOpenAccount.
    val logoutItem = when (account) {
        is Account.JetBrainsAnonymous,
        is Account.JetBrainsAuthenticating,
            -> null

        else -> {
            // remember sits inside this branch, so the lambda is kept only while the account stays
            // outside the two excluded types. Its keys rebuild it when the manager, the callbacks
            // or the window name change.
            val openUserSettings = remember(statisticsManager, callbacks, windowId) {
                {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS
                        action = FusEnums.MainMenuActions.CLICK
                        generator = FusEnums.UIGenerator.MOUSE
                        this.windowId = windowId
                    }
                    callbacks.onOpenAccount()
                }
            }
            MenuItem(
                id = "ACCOUNT_MENU_ITEM",
                accessibleText = null,
                onClick = openUserSettings,
                content = { Text(i18n.tr("Account")) },
            )
        }
    }

    // listOfNotNull drops the missing second item. The separator stays either way, so the account
    // section always ends or is split by it.
    return listOfNotNull(accountItem, MenuSeparator(), logoutItem)
}

@Composable
private fun buildGeneralMenuItems(
    mainMenuViewModel: MainMenuViewModel,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
): List<MenuItem> {
    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    // The scope belongs to this composition, so a check launched from the menu is cancelled if the
    // menu leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Settings and "Check for updates" draw custom content with a hotkey hint, so their accessible
    // text is set explicitly. Help uses the plain text form.
    val settings = MenuItem(
        id = "SETTINGS_MENU_ITEM",
        accessibleText = i18n.tr("Settings"),
        content = { MenuItemWithHotkey(i18n.tr("Settings"), UIActions.navigateToSettings) },
        onClick = remember(statisticsManager, callbacks, windowId) {
            {
                statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.OPEN_SETTINGS
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                    this.windowId = windowId
                }
                callbacks.onOpenSettings()
            }
        },
    )
    val help = MenuItem(
        id = "HELP_MENU_ITEM",
        text = i18n.tr("Help"),
        onClick = remember(statisticsManager, callbacks, windowId) {
            {
                statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.OPEN_HELP_IN_SETTINGS
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                    this.windowId = windowId
                }
                callbacks.onOpenHelp()
            }
        },
    )
    val checkForUpdates = MenuItem(
        id = "CHECK_FOR_UPDATES_MENU_ITEM",
        accessibleText = i18n.tr("Check for updates"),
        content = { MenuItemWithHotkey(i18n.tr("Check for updates"), UIActions.checkForUpdates) },
        onClick = remember(statisticsManager, coroutineScope, windowId, mainMenuViewModel) {
            {
                statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.CHECK_FOR_UPDATES
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                    this.windowId = windowId
                }
                // checkForUpdates is suspending, so it runs in the composition scope rather than
                // inside the click. The trailing Unit discards the Job returned by launch.
                coroutineScope.launch { mainMenuViewModel.checkForUpdates() }
                Unit
            }
        },
    )

    return listOf(
        settings,
        help,
        checkForUpdates,
    )
}

@Composable
private fun buildSelfUpdateMenuItems(
    selfUpdates: SelfUpdateViewState,
    statisticsManager: StatisticsManager,
    onUpdateRequest: () -> Unit,
    onOpenWhatsNewInApp: () -> Unit,
): List<MenuItem> {
    // The whole section, separator included, is absent until the view state reports an available
    // update.
    if (!selfUpdates.updateAvailable) return emptyList()

    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name

    // Progress is observed only while a progress flow exists. The fraction is scaled and
    // truncated: 0.437 becomes 43, and a missing flow gives 0.
    val progressState = selfUpdates.downloadingProgress?.collectAsState()
    val progressInPercents = ((progressState?.value ?: 0F) * 100).toInt()
    val menuState = selfUpdates.toMenuState(progressInPercents)
    val enabled = menuState.enabled

    return listOf(
        MenuSeparator(),
        MenuItem(
            id = "UPDATE_MENU_ITEM",
            enabled = enabled,
            style = LocalMenuStyle.current.copy(
                contentPadding = PaddingValues(
                    start = 1.5.unit,
                    top = 0.5.unit,
                    end = 0.75.unit,
                    bottom = 0.5.unit
                )
            ),
            accessibleText = accessibleText(menuState, i18n),
            content = {
                SpacedRow(1.unit) {
                    alignedByBaseline {
                        Icon(
                            menuState.iconKey,
                            tint = CrystalPalette.Blues.primaryAccent.current.copy(alpha = LocalContentAlpha.current)
                        )
                    }
                    // The label text is built from the menu state, while the help popup shows the
                    // version change with its optional link.
                    MenuItemWithHelp(
                        text = i18n.tr("What's new in this update"),
                        modifier = Modifier.alignByBaseline(),
                        helpIcon = GenericImageKeys.information,
                        helpContent = { SelfUpdateHelpContent(selfUpdates, onOpenWhatsNewInApp) },
                        content = {
                            Text(itemText(menuState, i18n))
                        }
                    )
                }
            },
            onClick = remember(statisticsManager, menuState, windowId, onUpdateRequest) {
                {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = menuState.fusType
                        action = FusEnums.MainMenuActions.CLICK
                        generator = FusEnums.UIGenerator.MOUSE
                        this.windowId = windowId
                    }
                    onUpdateRequest()
                }
            },
        )
    )
}

@Composable
private fun SelfUpdateHelpContent(selfUpdates: SelfUpdateViewState, onOpenWhatsNewInApp: () -> Unit) {
    val i18n = LocalI18n.current
    SpacedColumn(0.5.unit) {
        Text(i18n.tr("Update Toolbox App"))
        AppVersion(selfUpdates, onOpenWhatsNewInApp)
    }
}

@Composable
private fun AppVersion(selfUpdates: SelfUpdateViewState, onOpenWhatsNewInApp: () -> Unit) {
    val i18n = LocalI18n.current
    val currentEapVersion = if (Build.isEAP) "3.9.1.89198 EAP" else "3.9.1.89198"
    // Without whatsNew, the new version is plain text. Otherwise it is wrapped in link tags, so
    // TaggedText makes it clickable. The link argument is ignored, and the click always opens the
    // in-app what's-new view.
    val versionLabel = if (selfUpdates.whatsNew == null) {
        i18n.tr("{{currentVersion}} → {{newVersion}}", "currentVersion" to currentEapVersion, "newVersion" to selfUpdates.version)
    } else {
        i18n.tr("{{currentVersion}} → [link]{{newVersion}}[/link]", "currentVersion" to currentEapVersion, "newVersion" to selfUpdates.version)
    }
    val onLinkClick = remember(onOpenWhatsNewInApp) { { _: String -> onOpenWhatsNewInApp() } }
    TaggedText(versionLabel, onLinkClick = onLinkClick)
}

/**
 * Branch order sets priority. A downloaded update shows the restart state even if updateRunning is
 * still true. A running update with a progress flow shows download progress. A running update
 * without one shows the generic updating state. Anything else offers the download.
 */
private fun SelfUpdateViewState.toMenuState(progressInPercents: Int): SelfUpdateMenuState = when {
    updateDownloaded -> SelfUpdateMenuState.RestartToUpdate(version)
    updateRunning && downloadingProgress != null -> SelfUpdateMenuState.DownloadingUpdate(version, progressInPercents)
    updateRunning -> SelfUpdateMenuState.Updating(version)
    else -> SelfUpdateMenuState.DownloadAvailable(version)
}

/**
 * Only the restart state is announced as installing. Every other state, including downloading and
 * updating, is announced as downloading that version.
 */
private fun accessibleText(
    menuState: SelfUpdateMenuState,
    i18n: I18n,
) = when (menuState) {
    is SelfUpdateMenuState.RestartToUpdate -> i18n.tr("Install version {{version}}", "version" to accessibleVersion(menuState.version))
    else -> i18n.tr("Download version {{version}}", "version" to accessibleVersion(menuState.version))
}

/**
 * Example: DownloadingUpdate with 43 produces "Downloading update… (43%)", with the percentage
 * passed as a string placeholder.
 */
private fun itemText(
    menuState: SelfUpdateMenuState,
    i18n: I18n,
) = when (menuState) {
    is SelfUpdateMenuState.RestartToUpdate -> i18n.tr("Restart to complete update")
    is SelfUpdateMenuState.DownloadingUpdate -> i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to menuState.progressInPercents.toString())
    is SelfUpdateMenuState.Updating -> i18n.tr("Updating…")
    is SelfUpdateMenuState.DownloadAvailable -> i18n.tr("Download update")
}
