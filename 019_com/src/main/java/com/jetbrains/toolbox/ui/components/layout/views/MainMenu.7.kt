package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.accounts.Account
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

// Builds the menu item that shows the current account state.
@Composable
private fun AccountMenuItemFactory(
    account: Account,
    onOpenUrl: (String) -> Unit,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit
): MenuItem = when (account) {

    is Account.JetBrainsAnonymous -> {
        // The item gets no click handler of its own, so only the label's clickable reacts, and it
        // opens the sign-in URL before closing the menu.
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "JB_ANONYMOUS_ACCOUNT_MENU_ITEM"
        ) {
            withEnabledContentAlpha {
                // This branch uses onOpenUrl, while the enterprise branches go through
                // onOpenUrlRequest.
                Text(
                    "Sign in...",
                    modifier = Modifier.clickable { onOpenUrl.invoke(account.signInUrl); onCloseMenuRequest() }
                )
            }
        }
    }

    is Account.JetBrainsAuthenticating -> {
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "JB_AUTHENTICATING_ACCOUNT_MENU_ITEM"
        ) {
            withEnabledContentAlpha {
                Text(
                    "Cancel",
                    modifier = Modifier.clickable { onCloseMenuRequest() }
                )
            }
        }
    }

    is Account.JetBrains -> {
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "JB_ACCOUNT_MENU_ITEM"
        ) {
            // Only the name is shown, and nothing here is clickable.
            withEnabledContentAlpha { BasicText(text = account.name) }
        }
    }

    is Account.EnterpriseAuthenticating -> {
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "ENTERPRISE_AUTHENTICATING_ACCOUNT_MENU_ITEM"
        ) {
            withEnabledContentAlpha {
                // This leaves the menu open, unlike "Services" below, which closes it after the
                // request.
                Text(
                    "Back to Services",
                    modifier = Modifier.clickable { onOpenUrlRequest(account.location.url) }
                )
                // The menu closes even when cancelAuthentication is null and nothing is cancelled.
                Text(
                    "Cancel",
                    modifier = Modifier.clickable { account.cancelAuthentication?.run(); onCloseMenuRequest() }
                )
            }
        }
    }

    is Account.Enterprise -> {
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "ENTERPRISE_ACCOUNT_MENU_ITEM"
        ) {
            withEnabledContentAlpha {
                // The text must apply the given modifier so that it shares a baseline with the
                // icon.
                withExternalLinkIcon { modifier ->
                    Text(
                        "Services",
                        modifier = modifier.clickable { onOpenUrlRequest(account.location.url); onCloseMenuRequest() }
                    )
                }
            }
        }
    }

    is Account.ExpiredEnterprise -> {
        MenuItem(
            isEnabled = true,
            onClick = null,
            testTag = "EXPIRED_ENTERPRISE_ACCOUNT_MENU_ITEM"
        ) {
            withEnabledContentAlpha {
                // The menu stays open after a click, and nothing happens when retryAuthentication
                // is null.
                Text(
                    "Retry",
                    modifier = Modifier.clickable { account.retryAuthentication?.run() }
                )
            }
        }
    }

}

// Draws the content at full alpha, even inside a disabled menu item.
@Composable
private fun withEnabledContentAlpha(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalContentAlpha provides 1f, content)

@Composable
internal fun withExternalLinkIcon(content: @Composable (Modifier) -> Unit) {
    HorizontalZebra(0.25.unit) {
        // Passing the modifier to the caller lets the content join the baseline group that the
        // icon is aligned to.
        content(Modifier.alignByBaseline())
        alignedByBaseline {
            Icon(ExternalLink, contentDescription = null)
        }
    }
}
