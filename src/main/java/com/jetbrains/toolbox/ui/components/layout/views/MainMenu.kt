/*
 * Builds the application's main menu: an entry chosen by the kind of the active account, entries
 * for settings, help, checking for updates and quitting, and a self-update entry whose text, icon
 * and logged item follow the SelfUpdateViewState. MainMenu collects the update state, joins the
 * account, general and self-update item lists in that order, and passes a MainMenuMetadata to the
 * anchor so MainMenuAnchor and withMainMenuAnchorTooltip can choose a badge and a tooltip. Most
 * click handlers log a usage counter first and then open a URL, navigate, or request an update. If
 * an update request reports blockers, a restart dialog appears, and confirming it repeats the
 * update with the forcing flag set.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.LargeIconContainerSize
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Side length of the square slot that AccountLayout gives every profile image or company logo.
 */
private val ProfileImageSize = 4.unit
/**
 * Size of the warning and notification badges on the menu anchor; the progress badge uses the
 * larger ProgressBadgeSize.
 */
private val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

/**
 * Entry point of the menu. The default expanded state is remembered at this call site, so callers
 * pass their own state only when they need to open or close the menu from outside. The anchor
 * lambda receives the metadata for the current update and login status.
 */
@Composable
fun MainMenu(
    selfUpdateViewModel: SelfUpdateViewModel,
    enabled: Boolean = true,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchor: @Composable (MainMenuMetadata) -> Unit = { MainMenuAnchorIcon() }
) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    // Collected as Compose state, so every change to the update state recomposes the item lists,
    // the anchor metadata and the hotkey registration below.
    val appUpdates by selfUpdateViewModel.state.collectAsState()
    // Local to this composition; it is set only by handleUpdateRequest and cleared by either
    // dialog callback.
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }
    // Remembered per view model so the menu item's onClick and the hotkey keep the same lambda
    // across recompositions.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            // The first attempt passes false; only the dialog's confirm callback below calls
            // update(true). Any result other than HasBlockers hides the dialog again.
            val result = selfUpdateViewModel.update(false)
            // Blockers (open connections or busy tools) require user confirmation before restarting
            restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    // Keyed on the handler so the lambda is rebuilt only when a different LocalUriHandler is
    // provided.
    val handleOpenUrlRequest: (String) -> Unit = remember(uriHandler) {
        { url -> uriHandler.openUri(url) }
    }
    // Keyed on the state object, because a caller may supply a different MutableState, and closing
    // must write to that one.
    val handleCloseMenuRequest: () -> Unit = remember(expanded) {
        { expanded.value = false }
    }
    // Read on each recomposition; it decides which account item and which extra entries are built.
    val activeAccount = accountManager.getActiveAccount()
    // True only for an expired enterprise account; MainMenuAnchor shows the warning badge for this
    // case ahead of any update badge.
    val overriddenAuthNotification = activeAccount is Account.ExpiredEnterprise
    // Each list carries its own separators, so joining them in this order puts the account section
    // on top and the update entry at the bottom.
    val menuItems =
        buildAccountMenuItems(activeAccount, handleOpenUrlRequest, handleCloseMenuRequest) +
                buildGeneralMenuItems() +
                buildSelfUpdateMenuItems(appUpdates, handleUpdateRequest)
    // True for both kinds of authenticating account; it selects the progress badge and the
    // "Awaiting login in browser…" tooltip.
    val browserLogin = activeAccount is Account.JetBrainsAuthenticating || activeAccount is Account.EnterpriseAuthenticating
    Menu(
        items = menuItems,
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expanded = expanded,
        anchor = {
            anchor(
                MainMenuMetadata(
                    appUpdates,
                    overriddenAuthNotification,
                    browserLogin,
                )
            )
        }
    )
    // Composed beside the Menu rather than inside it, so the dialog stays visible after the menu
    // closes.
    if (restartToUpdateDialogVisible) {
        // Read from the current state on each recomposition, so the dialog shows the latest counts
        // of connections and busy tools while it is open.
        val activeConnectionsCount = appUpdates.activeConnectionsCount
        val nonIdleToolsCount = appUpdates.nonIdleToolsCount
        // Confirming forces the update despite the blockers and then hides the dialog; the second
        // callback only hides it.
        val onConnections = remember(selfUpdateViewModel) {
            { _: EventGenerator ->
                selfUpdateViewModel.update(true)

                restartToUpdateDialogVisible = false
            }
        }

        RestartToUpdateDialog(
            activeConnectionsCount,
            nonIdleToolsCount,
            onConnections,
            remember {
                { _: EventGenerator ->
                    restartToUpdateDialogVisible = false
                }
            },
        )
    }

    // The hotkey is registered only while an update is offered and not already running. It calls
    // handleUpdateRequest directly, so unlike a menu click it logs no main-menu counter, though a
    // blocked update still opens the dialog.
    if (appUpdates.updateAvailable && !appUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}

/**
 * Default anchor for MainMenu: the settings icon alone, with no badge or tooltip.
 */
@Composable
internal fun MainMenuAnchorIcon() {
    Icon(GenericImageKeys.Settings)
}

/**
 * Puts a profile image beside a column of name over description. The image slot is handed
 * ProfileImageSize, so callers draw the image at that size instead of choosing their own.
 */
@Composable
private fun AccountLayout(
    profileImage: @Composable (Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A gap of 1.5 units separates the image from the text column.
    HorizontalZebra(1.5.unit, modifier) {
        // The 0.25-unit vertical padding moves the image down slightly relative to the first text
        // line.
        Box(modifier = Modifier.padding(vertical = 0.25.unit)) {
            profileImage(ProfileImageSize)
        }
        VerticalZebra(0.5.unit) {
            profileName()
            description()
        }
    }
}

/**
 * Content for a signed-out JetBrains account: a primary log-in button above a footer in secondary
 * text colour. Both controls open a URL in the browser and then close the menu.
 */
@Composable
internal fun JetBrainsAnonymousAccountMenuItemContent(
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
) {
    val accountManager = LocalAccountManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The JetBrains Account provider obtained from the account manager; the log-in button takes
    // its login URL from here.
    val jbaProvider = accountManager.jba

    // A gap of 1.75 units separates the button row from the footer.
    VerticalZebra(1.75.unit) {
        HorizontalZebra(1.unit) {
            // JetBrains Anonymous items on the top
            jetBrainsAnonymousMenuItems(
                statisticsManager = statisticsManager,
                onOpenUrlRequest = onOpenUrlRequest,
                jbaProvider = jbaProvider,
                onCloseMenuRequest = onCloseMenuRequest,
                i18n = i18n,
            )
        }

        // JetBrains Anonymous footer on the bottom
        WithContentColor(CrystalPalette.General.secondaryText) {
            // Inherits the secondary text colour from the surrounding WithContentColor, so the
            // footer looks quieter than the button.
            jetBrainsAnonymousFooter(
                i18n = i18n,
                statisticsManager = statisticsManager,
                account = account,
                onOpenUrlRequest = onOpenUrlRequest,
                onCloseMenuRequest = onCloseMenuRequest,
            )
        }
    }
}

/** The log-in button: opens the JetBrains Account login page in the browser and closes the menu. */
@Composable
private fun jetBrainsAnonymousMenuItems(
    statisticsManager: StatisticsManager,
    onOpenUrlRequest: (String) -> Unit,
    jbaProvider: JetBrainsAccountProvider,
    onCloseMenuRequest: () -> Unit,
    i18n: I18n,
) {
    // The click logs LOG_IN, then opens the URL returned by initiateLogin, then closes the menu,
    // in that order.
    Button(
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT
                action = FusEnums.MainMenuActions.LOG_IN
                generator = FusEnums.UIGenerator.MOUSE
            }
            onOpenUrlRequest(jbaProvider.initiateLogin())
            onCloseMenuRequest()
        },
        modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_LOG_IN_BUTTON"),
        primary = true,
    ) {
        // withExternalLinkIcon hands the label a baseline modifier so the external-link icon lines
        // up with the text.
        withExternalLinkIcon { Text(i18n.tr("Log In"), modifier = it) }
    }
}

/** The footer: a line on what the account is for, with a link to the account user guide. */
@Composable
private fun jetBrainsAnonymousFooter(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
) {
    // The text between [url] and [/url] becomes the link. The link argument is ignored, so a click
    // always opens the account's jbaUserGuideUrl, localized for the current language.
    TaggedText(
        i18n.tr("Use JetBrains Account to get access to your licenses and sync settings. [url]Learn more[/url]"),
        onLinkClick = { _ ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT
                action = FusEnums.MainMenuActions.OPEN_JBA_GUIDE_URL
                generator = FusEnums.UIGenerator.MOUSE
            }
            onOpenUrlRequest(account.jbaUserGuideUrl.localize(i18n))
            onCloseMenuRequest()
        },
    )
}

/**
 * Shown while a JetBrains login is waiting in the browser: a loader with a status line, a Cancel
 * button, and a settings button.
 */
@Composable
fun JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest: () -> Unit) {
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // A gap of 1.5 units separates the loader line from the button row.
    VerticalZebra(1.5.unit) {
        Loader {
            // The end padding of 2 units keeps the status text clear of whatever follows it in the
            // loader row.
            Text(
                modifier = Modifier.padding(end = 2.0.unit),
                text = i18n.tr("Awaiting login in browser…"),
            )
        }

        HorizontalZebra(2.5.unit) {
            // Cancel logs CANCEL_LOGIN, closes the menu, and only then calls cancelLogin on the
            // JetBrains Account provider.
            Button(
                i18n.tr("Cancel"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT
                        action = FusEnums.MainMenuActions.CANCEL_LOGIN
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    onCloseMenuRequest()
                    accountManager.jba.cancelLogin()
                },
            )
            // This button navigates to Settings without logging a counter and without calling a
            // close-menu callback.
            Button(
                { navigator.navigate(Screen.Settings()) },
                modifier = Modifier.testTag("AUTH_SETTINGS_BUTTON"),
            ) {
                Icon(GenericImageKeys.Settings)
            }
        }
    }
}

@Composable
fun JetBrainsAccountMenuItemContent(account: Account.JetBrains) {
    // Destructuring depends on the component order of Account.JetBrains, with the name first and
    // the email second; if the order changes, the avatar, title and description change with it.
    val (name, email) = account
    // The avatar takes the name and uses the email as its seed; long emails are cut off by
    // TextWithOverflow, and a tooltip shows the full address.
    AccountLayout(
        { size -> Avatar(name = name, seed = email, size = size) },
        {
            Text(text = name, modifier = Modifier.testTag("JB_ACCOUNT_TEXT"))
        },
        {
            TextWithOverflow(
                text = email,
                tooltipText = email,
                modifier = Modifier.testTag("JB_ACCOUNT_DESCRIPTION")
            )
        })
}

// Composable content of an enterprise-authenticating account menu item: the company avatar or logo,
// the company name, and the company link that opens the URL and closes the menu.
@Composable
private fun EnterpriseAuthenticatingAccountMenuItemContent(
    account: Account.EnterpriseAuthenticating,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    // Needed for the usage counter logged by the company link.
    val statisticsManager = LocalStatisticsManager.current

    AccountLayout(
        { avatarSize: Dp ->
            val logoUrl = account.companyLogoUrl
            // Without a logo URL, the avatar is drawn from the company name alone, with no seed;
            // otherwise the logo is decoded from its data URL at the slot size.
            if (logoUrl == null) {
                Avatar(name = account.companyName, size = avatarSize)
            } else {
                ImageFromDataUrl(logoUrl, modifier = Modifier.size(avatarSize))
            }
        },
        { Text(account.companyName, Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_TEXT")) },
        {
            // The link shows the same company URL that it opens.
            Link(
                text = account.companyUrl,
                modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_COMPANY_LINK"),
                enabled = true,
                onClick = remember(statisticsManager, onOpenUrlRequest, account, onCloseMenuRequest) {
                    {
                        // The handler logs OPEN_ENTERPRISE_URL, opens the company URL and then
                        // closes the menu. The remember keys rebuild it whenever the account or
                        // any of the callbacks changes.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                            item = FusEnums.MainMenuItems.ENTERPRISE_AUTHENTICATING_ACCOUNT
                            action = FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL
                            generator = FusEnums.UIGenerator.MOUSE
                        }
                        onOpenUrlRequest(account.companyUrl)
                        onCloseMenuRequest()
                    }
                }
            )
        }
    )
}

/**
 * Content for a signed-in enterprise account: a logo or avatar, the account name, and a "managed
 * by" line whose company name is a link only for admins.
 */
@Composable
private fun EnterpriseAccountMenuItemContent(
    account: Account.Enterprise,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    AccountLayout(
        profileImage = {
            if (account.companyLogoUrl == null) {
                // With no email, the name stands in, so Avatar always receives a non-null seed.
                Avatar(name = account.name, seed = account.email ?: account.name, size = it)
            } else {
                // Only reached when companyLogoUrl is non-null; the image fills the slot size
                // passed in by AccountLayout.
                ImageFromDataUrl(account.companyLogoUrl, modifier = Modifier.size(it))
            }
        },
        profileName = {
            Text(account.name, modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_TEXT"))
        },
        description = {
            if (account.isAdmin) {
                // Only admins get the [url] markup, rendered as a clickable link; others get plain text.
                TaggedText(
                    i18n.tr("Account managed by [url]{{companyName}}[/url]", "companyName" to account.companyName),
                    Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_ADMIN_TEXT"),
                    onLinkClick = remember(statisticsManager, onOpenUrlRequest, account, onCloseMenuRequest) {
                        { _ ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                                // The link handler ignores its argument and always opens
                                // companyUrl, then closes the menu.
                                item = FusEnums.MainMenuItems.ENTERPRISE_ACCOUNT
                                action = FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL
                                generator = FusEnums.UIGenerator.MOUSE
                            }
                            onOpenUrlRequest(account.companyUrl)
                            onCloseMenuRequest()
                        }
                    }
                )
            } else {
                // For accounts that are not admins, the same message is shown as plain text with
                // no link markup and no click handling.
                Text(
                    i18n.tr("Account managed by {{companyName}}", "companyName" to account.companyName),
                    Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_TEXT")
                )
            }
        }
    )
}

/**
 * Content for an expired enterprise account: only a yellow warning icon and the account's
 * localized warning text, with no actions.
 */
@Composable
private fun ExpiredEnterpriseAccountMenuItemContent(
    account: Account.ExpiredEnterprise,
) {
    val i18n = LocalI18n.current

    HorizontalZebra(1.unit) {
        // The yellow status tint marks this as a warning, matching the warning badge that
        // MainMenuAnchor shows for the same account.
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
        Text(account.warningText.localize(i18n))
    }
}

// Builds the menu item that shows the current account state. The row itself has no click handler;
// only the buttons and links inside the content react.
@Composable
private fun AccountMenuItemFactory(
    account: Account,
    onOpenUrl: (String) -> Unit,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit
): MenuItem = when (account) {
    is Account.JetBrainsAnonymous -> accountMenuItem("JB_ANONYMOUS_ACCOUNT_MENU_ITEM") {
        // The anonymous case gets onOpenUrl; all the enterprise cases get onOpenUrlRequest.
        // buildAccountMenuItems passes the same function for both, so today they behave alike.
        JetBrainsAnonymousAccountMenuItemContent(account, onOpenUrl, onCloseMenuRequest)
    }
    is Account.JetBrainsAuthenticating -> accountMenuItem("JB_AUTHENTICATING_ACCOUNT_MENU_ITEM") {
        JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest)
    }
    is Account.JetBrains -> accountMenuItem("JB_ACCOUNT_MENU_ITEM") { JetBrainsAccountMenuItemContent(account) }
    is Account.EnterpriseAuthenticating -> accountMenuItem("ENTERPRISE_AUTHENTICATING_ACCOUNT_MENU_ITEM") {
        EnterpriseAuthenticatingAccountMenuItemContent(account, onOpenUrlRequest, onCloseMenuRequest)
    }
    is Account.Enterprise -> accountMenuItem("ENTERPRISE_ACCOUNT_MENU_ITEM") {
        EnterpriseAccountMenuItemContent(account, onOpenUrlRequest, onCloseMenuRequest)
    }
    is Account.ExpiredEnterprise -> accountMenuItem("EXPIRED_ENTERPRISE_ACCOUNT_MENU_ITEM") {
        ExpiredEnterpriseAccountMenuItemContent(account)
    }
}

/**
 * Account rows are enabled but have a null onClick and null accessibleContent. Their content is
 * wrapped so it draws at full content alpha.
 */
private fun accountMenuItem(testTag: String, content: @Composable () -> Unit) =
    MenuItem(enabled = true, onClick = null, accessibleContent = null, testTag = testTag, content = { withEnabledContentAlpha(content) })

// Draws the content at full alpha, even inside a disabled menu item.
@Composable
private fun withEnabledContentAlpha(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalContentAlpha provides 1f, content)

@Composable
internal fun withExternalLinkIcon(content: @Composable (Modifier) -> Unit) {
    HorizontalZebra(0.25.unit) {
        content(Modifier.alignByBaseline())
        alignedByBaseline {
            Icon(GenericImageKeys.ExternalLink, contentDescription = null)
        }
    }
}

/**
 * Returns the account item, a separator, and, for accounts other than anonymous or authenticating,
 * an "Account" entry. listOfNotNull drops the null produced for those two kinds, so the list has
 * either two or three items.
 */
@Composable
private fun buildAccountMenuItems(
    account: Account,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
): List<MenuItem> {
    val highlightController = LocalHighlightController.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The same URL handler is passed for both URL parameters of the factory.
    return listOfNotNull(
        AccountMenuItemFactory(account, onOpenUrlRequest, onOpenUrlRequest, onCloseMenuRequest),
        MenuSeparator(),
        // Anonymous and still-authenticating accounts get no account item
        when (account) {
            is Account.JetBrainsAnonymous -> null
            is Account.JetBrainsAuthenticating -> null
            else -> MenuItem(
                accessibleContent = i18n.tr("Account"),
                testTag = "ACCOUNT_MENU_ITEM",
                onClick = remember(statisticsManager, settingsManager, navigator, highlightController) {
                    {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                            item = FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS
                            action = FusEnums.MainMenuActions.CLICK
                            generator = FusEnums.UIGenerator.MOUSE
                        }
                        // The internal enableLicenseUI setting, read when the item is clicked,
                        // chooses the target. When true, it opens the screen with the id
                        // "jba-screen". When false, it logs a settings-open event, asks for the
                        // Account form field to be highlighted, and then opens Settings.
                        when (settingsManager.settings.value.internal.enableLicenseUI) {
                            true -> navigator.navigate(Screen.RhizomeBacked("jba-screen"))
                            false -> {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                }
                                // The highlight is requested before navigating, so the request is
                                // already pending when the Settings screen appears.
                                highlightController.request(FormFields.Account)
                                navigator.navigate(Screen.Settings())
                            }
                        }
                    }
                },
                content = { Text(i18n.tr("Account")) },
            )
        },
    )
}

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
    // The scope belongs to the enclosing MainMenu composition and is cancelled when that
    // composition leaves, together with any refresh it launched.
    val scope = rememberCoroutineScope()

    // Settings logs two counters, one for the main-menu click and one for opening the settings
    // screen, and then navigates. The hotkey label comes from NavigateToSettings.
    val settingsItem = MenuItem(
        accessibleContent = i18n.tr("Settings"),
        content = { MenuItemWithHotkey(NavigateToSettings) { Text(i18n.tr("Settings")) } },
        onClick = remember(stats, navigator) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.OPEN_SETTINGS
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                }
                stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                }
                navigator.navigate(Screen.Settings())
            }
        },
        testTag = "SETTINGS_MENU_ITEM"
    )

    // Help asks for the Help field to be highlighted and opens Settings on the About tab, logging
    // the same two counters as the Settings item.
    val helpItem = MenuItem(
        text = i18n.tr("Help"),
        testTag = "HELP_MENU_ITEM",
        onClick = remember(stats, help, navigator) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.OPEN_HELP_IN_SETTINGS
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                }
                stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                }
                help.request(FormFields.Help)
                navigator.navigate(Screen.Settings(SettingsTabs.About))
            }
        }
    )

    // The refresh is suspending, so it is launched in the remembered scope; the click returns at
    // once and does not wait for the refresh to finish.
    val checkForUpdatesItem = MenuItem(
        accessibleContent = i18n.tr("Check for updates"),
        content = { MenuItemWithHotkey(CheckForUpdates) { Text(i18n.tr("Check for updates")) } },
        testTag = "CHECK_FOR_UPDATES_MENU_ITEM",
        onClick = remember(stats, scope, refresher) {
            {
                stats.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    item = FusEnums.MainMenuItems.CHECK_FOR_UPDATES
                    action = FusEnums.MainMenuActions.CLICK
                    generator = FusEnums.UIGenerator.MOUSE
                }
                scope.launch {
                    refresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                }
                // An explicit Unit makes the lambda return Unit instead of the Job returned by
                // launch, which matches the () -> Unit type of onClick.
                Unit
            }
        }
    )

    val additionalMenuItems = listOf(
        settingsItem,
        helpItem,
        checkForUpdatesItem
    )

    // In wide mode both the separator and the Quit item are left out, so the menu ends at "Check
    // for updates".
    val quitMenuItems = if (wideMode) listOf() else listOf(
        MenuSeparator(),
        MenuItem(
            accessibleContent = i18n.tr("Quit"),
            content = { MenuItemWithHotkey(QuitApp) { Text(i18n.tr("Quit")) } },
            testTag = "QUIT_MENU_ITEM",
            onClick = remember(stats, window, lifecycleTracker) {
                {
                    stats.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.QUIT
                        action = FusEnums.MainMenuActions.CLICK
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    // The window is hidden first, and then the exit request is passed to the
                    // lifecycle tracker with a reason string.
                    window.window.isVisible = false
                    lifecycleTracker.uiExitRequest("Quit in Main Menu clicked")
                }
            }
        )
    )

    return additionalMenuItems + quitMenuItems
}

/**
 * Returns nothing when no update is available; otherwise it returns a separator and one update
 * item. The item's text, tooltip, icon and logged type all follow the same flags.
 */
@Composable
private fun buildSelfUpdateMenuItems(
    selfUpdates: SelfUpdateViewState,
    onUpdateRequest: () -> Unit,
): List<MenuItem> {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    if (!selfUpdates.updateAvailable) {
        return emptyList()
    }

    // A downloaded update wins over a running one. A running update with a progress source logs as
    // DOWNLOADING_UPDATE, one without logs as UPDATING, and an idle update logs as
    // DOWNLOAD_UPDATE.
    val updateMenuItemType = if (selfUpdates.updateDownloaded) {
        FusEnums.MainMenuItems.RESTART_TO_COMPLETE_UPDATE
    } else if (selfUpdates.updateRunning) {
        if (selfUpdates.downloadingProgress == null) FusEnums.MainMenuItems.UPDATING else FusEnums.MainMenuItems.DOWNLOADING_UPDATE
    } else {
        FusEnums.MainMenuItems.DOWNLOAD_UPDATE
    }

    // The tooltip shows the raw version string.
    val updateMenuItemTooltipText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to selfUpdates.version)
    } else {
        i18n.tr("Download version {{version}}", "version" to selfUpdates.version)
    }

    // The wording matches the tooltip, but the version passes through accessibleVersion() for
    // screen readers.
    val updateMenuItemAccessibleText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to selfUpdates.version.accessibleVersion())
    } else {
        i18n.tr("Download version {{version}}", "version" to selfUpdates.version.accessibleVersion())
    }

    val updateMenuItemText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Restart to complete update")
    } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
        // The progress value is scaled by 100 and truncated; for example, 0.437 shows as 43%, and
        // 0.999 shows as 99%. A null collected value counts as 0.
        val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0F
        val progressInPercents = (progress * 100).toInt()
        i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
    } else if (selfUpdates.updateRunning) {
        i18n.tr("Updating…")
    } else {
        i18n.tr("Download an update")
    }

    // The item is disabled while an update runs; its text then reports the download progress or
    // "Updating…".
    return listOf(
        MenuSeparator(),
        MenuItem(
            enabled = !selfUpdates.updateRunning,
            onClick = remember(statisticsManager, updateMenuItemType, onUpdateRequest) {
                { selfUpdateMenuClick(statisticsManager, onUpdateRequest, updateMenuItemType) }
            },
            tooltip = updateMenuItemTooltipText,
            accessibleContent = updateMenuItemAccessibleText,
            testTag = "UPDATE_MENU_ITEM",
        ) {
            // Icon and text sit 1 unit apart.
            HorizontalZebra(1.unit) {
                selfUpdatesContent(selfUpdates, updateMenuItemText)
            }
        }
    )
}

/** The update entry: a restart icon once the update is downloaded, a download icon before, then the text. */
@Composable
private fun selfUpdatesContent(selfUpdates: SelfUpdateViewState, text: String) {
    // The restart icon appears once the update is downloaded, and the download icon before that;
    // both use the primary accent tint.
    Icon(
        if (selfUpdates.updateDownloaded) GenericImageKeys.Restart else GenericImageKeys.Download,
        tint = CrystalPalette.Blues.primaryAccent.current
    )
    Text(text)
}

/**
 * Logs a CLICK for the item type chosen when the list was built, then calls the update request,
 * which may open the restart dialog.
 */
private fun selfUpdateMenuClick(statisticsManager: StatisticsManager, onUpdateRequest: () -> Unit, updateMenuItemType: FusEnums.MainMenuItems) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        this.item = updateMenuItemType
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    onUpdateRequest()
}

/**
 * Wraps the anchor in a tooltip that sums up the account and update status. The first matching
 * branch wins, and a disabled anchor gets no tooltip. A pending browser login wins over every
 * update message, and the auth-notification flag is not used here.
 */
@Composable
fun withMainMenuAnchorTooltip(
  menuMetadata: MainMenuMetadata,
  enabled: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  val (appUpdates, _, browserLogin) = menuMetadata

  val i18n = LocalI18n.current
  val tooltip = when {
    !enabled -> null
    browserLogin -> i18n.tr("Account and settings. Awaiting login in browser…")
    appUpdates.updateDownloaded -> i18n.tr("Account and settings. Update downloaded.")
    appUpdates.updateRunning && appUpdates.downloadingProgress != null -> {
      // Same arithmetic as the menu item text: 0.25 gives 25, and a null value gives 0.
      val progressInPercents =
        ((appUpdates.downloadingProgress?.collectAsState()
          ?.value ?: 0f) * 100).toInt()
      i18n.tr(
        "Account and settings. Downloading update… ({{progressInPercents}}%)",
        "progressInPercents" to progressInPercents.toString()
      )
    }
    appUpdates.updateRunning -> i18n.tr("Account and settings. Downloading update…")
    appUpdates.updateAvailable -> i18n.tr("Account and settings. Update is available.")
    else -> i18n.tr("Account and settings")
  }

  TooltipArea(tooltip, modifier) {
    content()
  }
}

/**
 * Draws the anchor icon in a fixed-size, centred box with one badge at its top end. The badge
 * priority is warning, then progress, then notification, then none. For example, an expired
 * enterprise account with an update available shows only the warning badge.
 */
@Composable
fun MainMenuAnchor(
  menuMetadata: MainMenuMetadata,
  modifier: Modifier = Modifier,
  icon: @Composable () -> Unit = { Bars24ActivitybarLogo() },
) {
  val (appUpdates, authNotificationAvailable, browserLogin) = menuMetadata

  val (badge, badgeSize, badgeTestTag) = when {
    authNotificationAvailable -> {
      Triple(Badge.Warning, DefaultBadgeSize, "BADGE_WARNING")
    }
    // A running update or a pending browser login both show the larger progress badge.
    appUpdates.updateRunning || browserLogin -> {
      Triple(Badge.Progress, ProgressBadgeSize, "BADGE_PROGRESS")
    }
    appUpdates.updateAvailable -> {
      Triple(Badge.Notification, DefaultBadgeSize, "BADGE_NOTIFICATION")
    }
    else -> {
      // No badge is shown, so the size is zero; the test tag still marks the state.
      Triple(Badge.None, 0.unit, "BADGE_NONE")
    }
  }

  // The fixed container size keeps the anchor the same size whatever icon is passed in.
  Box(modifier.size(LargeIconContainerSize), contentAlignment = Alignment.Center) {
    WithBadge(
      badge,
      badgeSize = badgeSize,
      alignment = BadgeAlignment.TopEnd,
      modifier = Modifier.testTag(badgeTestTag)
    ) {
      icon()
    }
  }
}

/**
 * The activity bar logo's art is not in the sources: a plain placeholder, one filled square in a
 * 24x24 box, drawn in the tint of the place that shows it.
 */
@Composable
fun Bars24ActivitybarLogo() = Icon(icon = bars24ActivitybarLogo)

/**
 * Built lazily once, on first use, and shared by every Bars24ActivitybarLogo call. The path fills
 * the square from 4 to 20 on both axes, leaving a 4-unit margin inside the 24-by-24 viewport.
 */
private val bars24ActivitybarLogo: ImageVector by lazy {
  ImageVector.Builder(name = "Bars24ActivitybarLogo", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
    .apply {
      path(fill = SolidColor(Color.White)) {
        moveTo(4f, 4f)
        lineTo(20f, 4f)
        lineTo(20f, 20f)
        lineTo(4f, 20f)
        close()
      }
    }
    .build()
}
