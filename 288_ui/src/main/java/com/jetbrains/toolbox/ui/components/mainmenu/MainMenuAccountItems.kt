/*
 * Builds the account entry of the main menu: AccountMenuItemFactory picks a composable by the
 * runtime Account subtype and wraps it in a disabled MenuItem whose own onClick is null, so only
 * the buttons and links inside the content react to clicks. Each content is run under
 * withEnabledContentAlpha, so it is drawn at full content alpha even though the item is disabled.
 * Every click handler keeps one order: log a mainMenu statistics event, for some actions also a
 * jetBrainsAccount event, then call the matching MainMenuCallbacks method, then
 * onCloseMenuRequest. Profile-style states share AccountLayout for picture, name and
 * secondary-colored description.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus.Counters.UI.jetBrainsAccount
import com.jetbrains.toolbox.fus.Fus.Counters.UI.mainMenu
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Content for a signed-out user: a primary log-in button and an outlined sign-up button, each with
 * a trailing external-link icon, above a help text that opens the localized guide URL.
 */
@Composable
fun JetBrainsAnonymousAccountMenuItemContent(
    account: Account.JetBrainsAnonymous,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Read once during composition; every click lambda below captures this name and stamps it on
    // each statistics event it logs.
    val windowId = LocalWindowId.current.name
    SpacedColumn(spacing = 1.75.unit) {
        SpacedRow(spacing = 1.unit) {
            // Logs LOG_IN under mainMenu and LOGIN under jetBrainsAccount before calling
            // onJbaLogIn, so one click yields two events.
            Button(
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        // Item, action, generator and window id together describe one click; the
                        // generator is fixed to MOUSE in every handler in this file.
                        setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.LOG_IN)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    statisticsManager.logger.log(
                        jetBrainsAccount,
                        UIAction.LOGIN,
                        UIGenerator.MOUSE,
                        windowId,
                    )
                    callbacks.onJbaLogIn()
                    onCloseMenuRequest()
                },
                modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_LOG_IN_BUTTON"),
                primary = true
            ) {
                // withExternalLinkIcon hands in a baseline-alignment modifier as it; the Text
                // applies it so the label lines up with the icon placed after it.
                withExternalLinkIcon {
                    Text(
                        text = i18n.tr("Log In"),
                        modifier = it
                    )
                }
            }
            // Same pattern as log-in, but mainMenu records CREATE_ACCOUNT while jetBrainsAccount
            // records REGISTER, then onJbaSignUp runs.
            Button(
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.CREATE_ACCOUNT)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    statisticsManager.logger.log(
                        jetBrainsAccount,
                        UIAction.REGISTER,
                        UIGenerator.MOUSE,
                        windowId,
                    )
                    callbacks.onJbaSignUp()
                    onCloseMenuRequest()
                },
                modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_SIGN_UP_BUTTON"),
                outlined = true
            ) {
                withExternalLinkIcon {
                    Text(
                        text = i18n.tr("Create an Account"),
                        modifier = it
                    )
                }
            }
        }
        // The text carries a [url]…[/url] tagged segment; its click logs only the mainMenu
        // OPEN_JBA_GUIDE_URL event, with no jetBrainsAccount event, then passes
        // account.jbaUserGuideUrl localized through the current i18n to onOpenJbaUserGuide.
        WithContentColor(CrystalPalette.General.secondaryText) {
            TaggedText(
                text = i18n.tr("Use JetBrains Account to get access to your licenses and sync settings. [url]Learn more[/url]"),
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.OPEN_JBA_GUIDE_URL)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    callbacks.onOpenJbaUserGuide(account.jbaUserGuideUrl.localize(i18n))
                    onCloseMenuRequest()
                }
            )
        }
    }
}

/**
 * Content shown while a log-in is pending in the browser; it takes no account, only callbacks to
 * troubleshoot or cancel the pending log-in.
 */
@Composable
fun JetBrainsAuthenticatingAccountMenuItemContent(
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    SpacedColumn(spacing = 1.5.unit) {
        // The waiting text is placed inside Loader, so the message appears together with the
        // loader.
        Loader {
            SecondaryText(
                text = i18n.tr("Awaiting login in browser…"),
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TEXT")
            )
        }
        SpacedRow(spacing = 2.5.unit) {
            // Troubleshoot logs under both mainMenu and jetBrainsAccount before calling
            // onJbaTroubleshoot.
            Link(
                text = i18n.tr("Troubleshoot…"),
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        setItem(FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.TROUBLESHOOT)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    statisticsManager.logger.log(
                        jetBrainsAccount,
                        UIAction.TROUBLESHOOT,
                        UIGenerator.MOUSE,
                        windowId,
                    )
                    callbacks.onJbaTroubleshoot()
                    onCloseMenuRequest()
                },
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TROUBLESHOOT_LINK")
            )
            // Cancel logs only the mainMenu CANCEL_LOGIN event, unlike Troubleshoot, then calls
            // onJbaCancelLogin.
            Link(
                text = i18n.tr("Cancel"),
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        setItem(FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.CANCEL_LOGIN)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    callbacks.onJbaCancelLogin()
                    onCloseMenuRequest()
                },
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_CANCEL_LOGIN_LINK")
            )
        }
    }
}

/**
 * Signed-in content is display only: it has no callbacks or statistics, and nothing in it is
 * clickable.
 */
@Composable
fun JetBrainsAccountMenuItemContent(
    account: Account.JetBrains,
) {
    // The same email is given as overflowDisplayText, so whatever TextWithOverflow shows on
    // overflow is the full address.
    AccountLayout(
        profileImage = { Avatar(account.name, email = account.email, size = it) },
        profileName = {
            Text(
                text = account.name,
                modifier = Modifier
                    .testTag("JB_ACCOUNT_TEXT")
            )
        },
        description = {
            TextWithOverflow(
                text = account.email,
                overflowDisplayText = account.email,
                modifier = Modifier.testTag("JB_ACCOUNT_DESCRIPTION")
            )
        }
    )
}

/**
 * Content for an enterprise log-in in progress: company logo or avatar, company name, and the
 * company URL as an external link.
 */
@Composable
fun EnterpriseAuthenticatingAccountMenuItemContent(
    account: Account.EnterpriseAuthenticating,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
) {
    // Captured by the link's click lambda for the OPEN_ENTERPRISE_URL event.
    val windowId = LocalWindowId.current.name
    AccountLayout(
        profileImage = {
            if (account.companyLogoUrl == null) {
                // Without a logo the avatar is built from companyName alone; with one, the
                // data-URL image is sized to the Dp that AccountLayout passes in as it.
                Avatar(account.companyName, size = it)
            } else ImageFromDataUrl(
                data = account.companyLogoUrl,
                modifier = Modifier.size(it)
            )
        },
        profileName = {
            Text(
                text = account.companyName,
                modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_TEXT")
            )
        },
        description = {
            Link(
                text = account.companyUrl,
                onClick = {
                    statisticsManager.logger.logVararg(mainMenu) {
                        // The link text and the opened URL are both account.companyUrl, so what
                        // the user sees is what gets opened.
                        setItem(FusEnums.MainMenuItems.ENTERPRISE_AUTHENTICATING_ACCOUNT)
                        setAction(FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL)
                        setGenerator(UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    callbacks.onOpenEnterpriseUrl(account.companyUrl)
                    onCloseMenuRequest()
                },
                modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_COMPANY_LINK"),
                external = true
            )
        }
    )
}

@Composable
fun EnterpriseAccountMenuItemContent(
    account: Account.Enterprise,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
) {
    // Enterprise content: avatar or logo, the account name, and a managed-by line whose form
    // depends on isAdmin().
    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    AccountLayout(
        profileImage = {
            if (account.companyLogoUrl == null) {
                // A null email falls back to the name, e.g. a name "Dev Team" with no email gives
                // Avatar("Dev Team", email = "Dev Team").
                Avatar(account.name, email = account.email ?: account.name, size = it)
            } else ImageFromDataUrl(
                data = account.companyLogoUrl,
                modifier = Modifier.size(it)
            )
        },
        profileName = { Text(text = account.name, modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_TEXT")) },
        description = {
            if (account.isAdmin()) {
                // Admins get the company name wrapped in [url] tags; its click logs
                // OPEN_ENTERPRISE_URL and opens account.companyUrl. {{companyName}} is filled from
                // the pair passed to tr.
                TaggedText(
                    text = i18n.tr("Account managed by [url]{{companyName}}[/url]", "companyName" to account.companyName),
                    onClick = {
                        statisticsManager.logger.logVararg(mainMenu) {
                            setItem(FusEnums.MainMenuItems.ENTERPRISE_ACCOUNT)
                            setAction(FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL)
                            setGenerator(UIGenerator.MOUSE)
                            setWindowId(windowId)
                        }
                        callbacks.onOpenEnterpriseUrl(account.companyUrl)
                        onCloseMenuRequest()
                    },
                    modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_ADMIN_TEXT")
                )
            } else {
                // Non-admins see the same sentence as plain text, with no click handler and no
                // statistics.
                Text(
                    text = i18n.tr("Account managed by {{companyName}}", "companyName" to account.companyName),
                    modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_TEXT")
                )
            }
        }
    )
}

/**
 * Expired enterprise content: a yellow warning icon followed by the account's warning text, with
 * no actions.
 */
@Composable
fun ExpiredEnterpriseAccountMenuItemContent(
    account: Account.ExpiredEnterprise,
) {
    val i18n = LocalI18n.current
    SpacedRow(spacing = 1.unit) {
        Icon(
            imageKey = GenericImageKeys.warning,
            color = CrystalPalette.Statuses.yellow.current
        )
        // warningText is localized at composition, so it follows the current i18n.
        Text(text = account.warningText.localize(i18n))
    }
}

/**
 * Maps an Account to its menu item by its runtime type. Because this when is an expression with no
 * else branch, it must cover every Account subtype, so a new subtype needs a branch here. Each
 * item is disabled with a null onClick and a fixed id string per state.
 */
@Composable
fun AccountMenuItemFactory(
    account: Account,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit,
): MenuItem = when (account) {
    is Account.JetBrainsAnonymous -> MenuItem(
        disabled = true,
        onClick = null,
        id = "JB_ANONYMOUS_ACCOUNT_MENU_ITEM",
        content = {
            withEnabledContentAlpha {
                // withEnabledContentAlpha keeps this interactive content at full alpha inside the
                // disabled item.
                JetBrainsAnonymousAccountMenuItemContent(
                    account,
                    callbacks,
                    statisticsManager,
                    onCloseMenuRequest,
                )
            }
        }
    )

    is Account.JetBrainsAuthenticating -> MenuItem(
        disabled = true,
        onClick = null,
        id = "JB_AUTHENTICATING_ACCOUNT_MENU_ITEM",
        content = {
            withEnabledContentAlpha {
                JetBrainsAuthenticatingAccountMenuItemContent(
                    callbacks,
                    statisticsManager,
                    onCloseMenuRequest,
                )
            }
        }
    )

    is Account.JetBrains -> MenuItem(
        disabled = true,
        onClick = null,
        id = "JB_ACCOUNT_MENU_ITEM",
        content = { withEnabledContentAlpha { JetBrainsAccountMenuItemContent(account) } }
    )

    is Account.EnterpriseAuthenticating -> MenuItem(
        disabled = true,
        onClick = null,
        id = "ENTERPRISE_AUTHENTICATING_ACCOUNT_MENU_ITEM",
        content = {
            withEnabledContentAlpha {
                EnterpriseAuthenticatingAccountMenuItemContent(
                    account,
                    callbacks,
                    statisticsManager,
                    onCloseMenuRequest,
                )
            }
        }
    )

    is Account.Enterprise -> MenuItem(
        disabled = true,
        onClick = null,
        id = "ENTERPRISE_ACCOUNT_MENU_ITEM",
        content = {
            withEnabledContentAlpha {
                EnterpriseAccountMenuItemContent(
                    account,
                    callbacks,
                    statisticsManager,
                    onCloseMenuRequest,
                )
            }
        }
    )

    is Account.ExpiredEnterprise -> MenuItem(
        disabled = true,
        onClick = null,
        id = "EXPIRED_ENTERPRISE_ACCOUNT_MENU_ITEM",
        content = { withEnabledContentAlpha { ExpiredEnterpriseAccountMenuItemContent(account) } }
    )
}

/**
 * Shared row layout: the picture on the left, and on the right a column of name over description.
 * profileImage receives the shared profileImageSize, so callers size the avatar or logo from that
 * value, not from a size of their own.
 */
@Composable
fun AccountLayout(
    profileImage: @Composable (Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    SpacedRow(spacing = 1.5.unit, modifier = modifier) {
        // Vertical padding and TopStart alignment keep the picture pinned to the top of the row
        // when the text column is taller.
        Box(modifier = Modifier.padding(vertical = 0.25.unit), contentAlignment = Alignment.TopStart) {
            profileImage(profileImageSize)
        }
        SpacedColumn(spacing = 0.5.unit) {
            profileName()
            // Only the description gets the secondary text color; the name keeps the surrounding
            // content color.
            WithContentColor(CrystalPalette.General.secondaryText) {
                description()
            }
        }
    }
}

/**
 * Provides LocalContentAlpha = 1f to content, replacing any lower alpha set above it, such as one
 * a disabled menu item might apply.
 */
@Composable
fun withEnabledContentAlpha(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        content()
    }
}

/**
 * Lays out the caller's content and a small external-link icon side by side. content receives
 * Modifier.alignByBaseline() and must apply it itself; the icon is wrapped in alignedByBaseline so
 * the two share a baseline.
 */
@Composable
fun withExternalLinkIcon(content: @Composable (Modifier) -> Unit) {
    SpacedRow(spacing = 0.25.unit) {
        content(Modifier.alignByBaseline())
        alignedByBaseline {
            // Fixed at 12 dp regardless of the text size.
            Icon(GenericImageKeys.externalLink, size = 12.dp)
        }
    }
}
