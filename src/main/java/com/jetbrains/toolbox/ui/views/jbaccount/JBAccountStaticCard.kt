/*
 * Shows a logged-in JetBrains account as a large item: the full name as title, an Avatar given the
 * name and the email as seed, each email address on its own line, and a link to licensesUrl.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun JBAccountStaticCard(account: SettingsViewState.JetBrainsAccount.LoggedIn, licensesUrl: String) {
    // The translator is read from the composition local and used only for the link label.
    val i18n: I18n = LocalI18n.current
    LargeItem(
        title = { Text(account.fullName) },
        contentPadding = DefaultItemContentPadding,
        icon = { size ->
            Avatar(
                name = account.fullName,
                seed = account.email,
                size = size
            )
        },
        description = {
            SpacedColumn(5.dp) {
                // allEmails holds addresses separated by newlines. An empty string still splits
                // into one element, so it renders a single empty Text.
                account.allEmails
                    .split("\n")
                    .forEach {
                        Text(it)
                    }
            }
        },
        action = {
            Link(
                text = i18n.tr("Open in Browser"),
                url = licensesUrl
            )
        }
    )
}
