package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun authenticatingLoaderContent(
    i18n: I18n,
) {
    Text(
        modifier = Modifier.padding(end = 2.0.unit),
        text = i18n.localized("account.menu.authenticating.text"),
    )
}

@Composable
private fun authenticatingZebraContent(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    onCloseMenuRequest: () -> Unit,
    accountManager: AccountManager
) {
    // The click is logged first, then the menu is closed, and only then is authentication
    // cancelled.
    ButtonWithOverflow(
        i18n.localized("account.menu.authenticating.cancel.button"),
        modifier = Modifier,
        internalPaddingValues = PaddingValues(horizontal = DefaultButtonInternalPadding),
        onClick = {
            statisticsManager.messageAnalyticsProtocol(
                MessageAnalyticsProtocol.AuthSettings(
                    source = "MainMenu",
                    eventName = "button_click",
                    eventData = mutableMapOf(Pair("target", "cancel_authentication_button"))
                )
            )
            onCloseMenuRequest()
            accountManager.cancelAuthentication()
        },
        kind = ButtonKind.Default,
        style = ENABLED_DEFAULT_BUTTON_STYLE,
    )

    // Unlike the cancel button, this navigates without calling onCloseMenuRequest.
    Button(
        { navigator.navigate(Page.AuthSettings) },
        modifier = Modifier.testTag("AUTH_SETTINGS_BUTTON"),
        kind = ButtonKind.Secondary,
    ) {
        TinySettingsIcon(modifier = Modifier)
    }
}

/**
 * Reads its collaborators from composition locals, so it must run inside a composition that
 * provides the statistics manager, account manager, navigator and i18n.
 */
@Composable
fun JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest: () -> Unit) {
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    VerticalZebra(1.5.unit) {
        Loader {
            authenticatingLoaderContent(i18n)
        }

        HorizontalZebra(2.5.unit) {
            authenticatingZebraContent(i18n, statisticsManager, navigator, onCloseMenuRequest, accountManager)
        }
    }
}

@Composable
fun JetBrainsAccountMenuItemContent(account: Account.JetBrains) {
    // Destructuring goes by component order, so the first component is used as the name and the
    // second as the email; reordering the properties of Account.JetBrains would swap them
    // silently.
    val (name, email) = account
    AccountLayout(
        avatar = { size ->
            Avatar(
                name = name,
                size = size,
                secondaryName = email
            )
        }, {
            // Test tags are looked up by their exact string, so renaming one breaks any lookup
            // that uses it.
            Text(text = name, modifier = Modifier.testTag("JB_ACCOUNT_TEXT"))
        }, {
            TextWithOverflow(
                text = email,
                title = email,
                modifier = Modifier.testTag("JB_ACCOUNT_DESCRIPTION")
            )
        })
}
