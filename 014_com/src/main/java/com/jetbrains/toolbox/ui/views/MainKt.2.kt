/*
 * Builds the app's main drop-down menu and the icon button that opens it. MainMenu reads account,
 * enterprise and self-update state from composition locals and flows. It assembles a list of menu
 * items in a fixed order: the expired-token notice, the account entry, the update entry, then the
 * fixed actions. It passes that list to Menu, with MainMenuAnchor as the button. Opening and
 * closing the menu flips a remembered flag that blanks the anchor's tooltip while the menu is
 * open. The anchor picks its icon, tooltip and badge from the same update and auth flags that
 * drive the menu.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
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
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
    val jba = LocalAccountManager.current.jba
    val navigator = LocalNavigator.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val window = LocalApplicationWindow.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    val localScope = rememberCoroutineScope()
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    // Starts true and is cleared by Menu's onOpen and restored by onClose, so the anchor's hover
    // tooltip does not sit over an open menu.
    var displayTooltip by remember { mutableStateOf(true) }

    // Shared by the update menu item and the update hotkey, so both apply the same guard: nothing
    // happens unless an update exists and none is already running.
    val handleUpdateRequest = {
        if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
            selfUpdateViewModel.update()
        }
    }

    val activeAccount = jba.activeAccount.collectAsState().value
    val isConnectedToEnterprise by LocalEnterpriseConfigManager.current.isConnected.collectAsState()

    // Enterprise installations manage accounts themselves, so no JetBrains account entry is shown there
    val jbAccountMenuItems: List<MenuItem> = if (isConnectedToEnterprise) {
        emptyList()
    } else {
        // With no signed-in account the entry starts a browser login; otherwise it shows the
        // account and opens its settings.
        val accountDropdownItem = if (activeAccount == null) {
            // Logs the click, opens the login address returned by initiateLogin in the browser,
            // then shows Settings with the account field highlighted and loginInProgress set.
            MenuItem(
                onClick = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    uriHandler.openUri(jba.initiateLogin())
                    navigator.navigate(Screen.Settings(highlight = FormFields.Account, loginInProgress = true))
                },
                accessibleText = i18n.tr("Log in to Toolbox App using your default browser"),
            ) {
                Row {
                    Text(i18n.tr("Log in"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
                }
            }
        } else {
            // The spoken label falls back to the email when fullName is empty, so screen readers
            // never announce a blank name.
            MenuItem(
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { settings ->
                        arrayOf(
                            settings.action to FusEnums.UIAction.OPEN,
                            settings.generator to FusEnums.UIGenerator.MOUSE
                        )
                    }
                    navigator.navigate(Screen.Settings(highlight = FormFields.Account))
                },
                accessibleText = i18n.tr(
                    "{{fullName}}: you are currently logged in",
                    "fullName" to activeAccount.fullName.ifEmpty { activeAccount.email }
                ),
            ) {
                AccountDropdownItem(activeAccount)
            }
        }
        // Each optional group brings its own trailing delimiter, so an empty group leaves no stray
        // separator.
        listOf(accountDropdownItem, MenuDelimiter())
    }

    // The whole group, including its delimiter, exists only while updateAvailable is true. The
    // item is disabled rather than removed while the update runs.
    val selfUpdateMenuItems: List<MenuItem> = if (selfUpdates.updateAvailable) {
        val updateMenuItemText = i18n.tr("Update Toolbox App to {{version}}", "version" to selfUpdates.version)
        // Same template as the visible text, but the version passes through accessibleVersion for
        // the screen-reader label.
        val updateMenuItemAccessibleText = i18n.tr(
            "Update Toolbox App to {{version}}",
            "version" to accessibleVersion(selfUpdates.version)
        )
        listOf(
            MenuItem(
                enabled = !selfUpdates.updateRunning,
                onClick = handleUpdateRequest,
                text = updateMenuItemText,
                accessibleText = updateMenuItemAccessibleText,
            ) {
                Row(Modifier.testTag("updateMenuItem")) {
                    alignedByBaseline {
                        Pictogram(MainIcons.UpdateAvailableMenu, size = 1.5.unit)
                    }
                    Spacer(Modifier.width(1.unit))
                    // Shows the UpdateToolbox hotkey hint, which matches the HotkeyEffect
                    // registered at the end of MainMenu.
                    MenuItemWithHotkey(i18n.tr("Update Toolbox App"), UpdateToolbox, Modifier.alignByBaseline())
                }
            },
            MenuDelimiter()
        )
    } else {
        emptyList()
    }

    val accountManager = LocalAccountManager.current
    val accountEnterpriseProvider = accountManager.enterprise
    val activeEnterpriseAccount by accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    // Copied into a local val because a delegated state property cannot be smart-cast; the null
    // check and the expired access below need a stable reference.
    val account = activeEnterpriseAccount
    // Shown when there is no valid enterprise session while authentication is overridden by the config
    val overriddenAuthNotification = (account == null || account.expired) && enterpriseConfig.isOverriddenAuth()

    // A non-clickable informational row plus a delimiter, placed first in the menu whenever
    // overriddenAuthNotification is true.
    val expiredOverriddenAuthTokenMessage: List<MenuItem> = if (overriddenAuthNotification) {
        listOf(
            MenuItem(
                informational = true,
                accessibleText = null,
                testTag = "mainMenuOverriddenAuthNotification",
            ) {
                HorizontalZebra(1.unit) {
                    Text(i18n.tr("Authorization token has expired"))
                }
            },
            MenuDelimiter()
        )
    } else {
        emptyList()
    }

    // Final order: auth notice, account group, update group, then Check for updates, Settings,
    // About, FAQ, a delimiter and Quit. Quit hides the window first, if there is one, then
    // triggers exit with a reason string.
    val menuItems = expiredOverriddenAuthTokenMessage + jbAccountMenuItems + selfUpdateMenuItems + listOf(
        MenuItem(
            onClick = {
                localScope.launch {
                    // refresh is suspending, so it runs in the composition-bound scope; that scope
                    // is cancelled if MainMenu leaves the composition.
                    applicationsRefresher.refresh()
                }
            },
            accessibleText = i18n.tr("Check for updates"),
        ) {
            MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
        },
        MenuItem(
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { settings ->
                    arrayOf(
                        settings.action to FusEnums.UIAction.OPEN,
                        settings.generator to FusEnums.UIGenerator.MOUSE
                    )
                }
                navigator.navigate(Screen.Settings())
            },
            accessibleText = i18n.tr("Settings"),
        ) {
            MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
        },
        MenuItem(i18n.tr("About")) {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { settings ->
                arrayOf(
                    settings.action to FusEnums.UIAction.OPEN,
                    settings.generator to FusEnums.UIGenerator.MOUSE
                )
            }
            navigator.navigate(Screen.Settings(SettingsTabs.About))
        },
        MenuItem(
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) { toolAction ->
                    arrayOf(toolAction.generator to FusEnums.UIGenerator.MOUSE)
                }
                uriHandler.openUri("https://jb.gg/toolbox-app-faq")
            },
            accessibleText = i18n.tr("FAQ: open in the browser"),
        ) {
            // The external-link icon marks that this entry opens the browser instead of a screen,
            // like the Log in entry.
            Row {
                Text(i18n.tr("FAQ"))
                Spacer(Modifier.width(0.25.unit))
                Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
            }
        },
        MenuDelimiter(),
        MenuItem(
            onClick = {
                window.window?.isVisible = false
                exitTrigger.triggerExit("Quit in Main Menu clicked")
            },
            accessibleText = i18n.tr("Quit"),
        ) {
            MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
        }
    )

    // The onOpen and onClose lambdas are remembered so Menu receives the same instances on every
    // recomposition.
    Menu(
        menuItems,
        Modifier.testTag("mainMenuButton"),
        onOpen = remember { { displayTooltip = false } },
        onClose = remember { { displayTooltip = true } },
    ) {
        // The anchor receives the same two flags that decide whether the update and auth items
        // exist, so icon and menu content stay consistent.
        MainMenuAnchor(selfUpdates.updateAvailable, overriddenAuthNotification, displayTooltip)
    }

    // Declared conditionally, so the hotkey is active only while an update can start and drops out
    // of the composition once it runs or disappears.
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}

/**
 * Renders the signed-in account row. Trial accounts get a tinted background and a Trial tag beside
 * the name.
 */
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val colors = LocalColors.current
    val fontSizes = LocalFontsSizes.current

    val modifier = if (account.isTrial()) {
        Modifier.background(colors.primary15)
    } else Modifier

    Row(
        modifier = modifier.padding(top = 2.5.unit, bottom = 2.5.unit, start = 1.25.unit),
        verticalAlignment = Alignment.Top,
    ) {
        if (account.isTrial()) {
            // alignBy returns the measured height, which aligns the Box's bottom edge with the
            // tag's baseline in the Top-aligned Row.
            Box(
                contentAlignment = Alignment.TopCenter,
                modifier = Modifier
                    .alignBy { measuredFromTop -> measuredFromTop.measuredHeight }
            ) {
                Text(
                    account.getName(),
                    style = TextStyle(fontSize = fontSizes.regular)
                )
            }
            Spacer(Modifier.width(1.unit))
            TrialLabel(modifier = Modifier.alignByBaseline())
        } else {
            Text(
                account.getName(),
                style = TextStyle(fontSize = fontSizes.regular)
            )
        }
    }
}

/**
 * clip comes before background so the fill gets rounded corners. padding comes after background,
 * so the fill covers the horizontal padding too.
 */
@Composable
private fun TrialLabel(modifier: Modifier = Modifier) {
    Box(modifier = modifier
        .clip(RoundedCornerShape(0.5.unit))
        .background(LocalColors.current.primary20)
        .padding(horizontal = 0.5.unit)) {
        Text(
            text = LocalI18n.current.tr("Trial"),
            fontSize = LocalFontsSizes.current.tiny,
            color = LocalColors.current.neutralSecondary,
        )
    }
}

/**
 * all is true on an empty collection, so an account with no licenses counts as trial and is styled
 * as one.
 */
private fun JetBrainsAccount.isTrial(): Boolean = this.licenses.all { it.trial }

/**
 * Draws a menu label followed by a smaller, secondary-colored hotkey hint. The caller's modifier
 * applies only to the label, so callers can align it, as the update row does.
 */
@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            modifier = modifier,
            overflow = TextOverflow.Ellipsis
        )
        // The hint is skipped when os.name contains "linux" in any case, leaving only the label.
        if (!System.getProperty("os.name").lowercase().contains("linux")) {
            Spacer(Modifier.width(2.unit))
            Text(
                text = hotkey.asString(),
                modifier = Modifier.alignByBaseline(),
                overflow = TextOverflow.Ellipsis,
                color = LocalColors.current.neutralSecondary,
                fontSize = LocalFontsSizes.current.small
            )
        }

    }
}

/**
 * Draws the menu button icon inside a popup tooltip.
 */
@Composable
fun MainMenuAnchor(updateAvailable: Boolean, overriddenAuthNotification: Boolean, displayTooltip: Boolean) {
    AlignedByBaseline {
        // Tooltip precedence: the auth notice shows even while the menu is open; otherwise an open
        // menu gives an empty text, then the update prompt, then the default.
        WithPopupTooltip(
            if (overriddenAuthNotification)
                LocalPlatform.current.fill(MainTr.overriddenAuthMenuTooltip())
            else if (!displayTooltip)
                ""
            else if (updateAvailable)
                LocalI18n.current.tr("Update Toolbox App to the latest version")
            else
                LocalI18n.current.tr("More options")
        ) {
            Redeclared(
                padding = PaddingStyle(
                top = 0.0.unit,
                left = 0.75.unit,
                start = 0.75.unit,
                end = 0.75.unit,
                right = 0.75.unit,
                bottom = 0.0.unit)
            ) {
                // Icon precedence matches the tooltip: auth over update over default. The tint is
                // Unspecified only when an update is available, and neutralSecondary otherwise.
                Pictogram(
                    when {
                        overriddenAuthNotification -> MainIcons.OverriddenAuthMenu
                        updateAvailable -> MainIcons.UpdateAvailableMenu
                        else -> MainIcons.MainMenu
                    },
                    size = 1.5.unit,
                    modifier = Modifier
                        .withNotifier(overriddenAuthNotification)
                        .withNotice(updateAvailable, LocalColors.current.statusError),
                    tint = if(updateAvailable) Color.Unspecified else LocalColors.current.neutralSecondary
                )
            }
        }
    }
}

/**
 * Passes an explicit badge color to withNotifier.
 */
private fun Modifier.withNotice(shouldShow: Boolean, badgeColor: Color): Modifier {
    return this.then(Modifier.withNotifier(shouldShow, badgeColor))
}

/**
 * Returns the receiver unchanged when shouldShow is false, otherwise adds a circle drawn behind
 * the content.
 */
private fun Modifier.withNotifier(shouldShow: Boolean, badgeColor: Color = Color.Transparent): Modifier {
    return if (!shouldShow) this else this.then(Modifier.drawBehind {
        // The center sits 0.25 unit past the right edge and 0.5 unit above the bottom, with radius
        // 0.375 unit. The 0.75-unit circle therefore straddles the lower-right corner and partly
        // extends outside the bounds.
        drawCircle(
            color = badgeColor,
            radius = 0.375.unit.toPx(),
            center = Offset(
                this.size.width.plus(0.25.unit.toPx()),
                this.size.height.minus(0.5.unit.toPx())
            )
        )
    })
}
