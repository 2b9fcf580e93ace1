/*
 * Shows a logged-in account as a large item. The full name is the title and also feeds the avatar
 * together with the primary email. The action is a link to the given licenses URL, and the details
 * column lists every address held in the account's email text.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * A JBA card to display static user information
 */
@Composable
fun JBAccountStaticCard(
    account: SettingsViewState.JetBrainsAccount.LoggedIn,
    licensesUrl: String,
) {
    val i18n = LocalI18n.current

    LargeItem(
        title = { Text(account.fullName) },
        icon = { size ->
            Avatar(account.fullName, email = account.email, size = size)
        },
        actions = {
            Link(i18n.tr("Open in Browser"), url = licensesUrl)
        },
        contentPadding = DefaultItemContentPadding,
        details = {
            SpacedColumn(
                mainAxisEquallySpaced = 5.dp
            ) {
                // allEmails holds addresses separated by newlines, so "a@x\nb@y" gives two rows.
                // An empty string still splits into one empty element and draws a single blank
                // Text.
                account.allEmails.split("\n").forEach { email ->
                    Text(email)
                }
            }
        }
    )
}
