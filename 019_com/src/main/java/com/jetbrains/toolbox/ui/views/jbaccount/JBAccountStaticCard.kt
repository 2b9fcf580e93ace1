/*
 * Shows a logged-in JetBrains account as a large item: its full name as title, an avatar built
 * from name and email as action, a browser link to licensesUrl as extra action, and the account
 * details inside a VerticalZebra.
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
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun JBAccountStaticCard(account: SettingsViewState.JetBrainsAccount.LoggedIn, licensesUrl: String) {
    // Used only to translate the browser link's label.
    val i18n = LocalI18n.current
    LargeItem(title = {
        Text(account.fullName)
    }, action = {
        Avatar(account.fullName, null, account.email, null, null, it, null, false)
    }, extraAction = {
        Link(text = i18n.tr("Open in Browser"), url = licensesUrl)
    }, contentPadding = DefaultItemContentPadding, content = {
        VerticalZebra(spaceBetweenRows = 5.dp) {
            val account = account
            // Rows emitted here sit 5 dp apart.
            JBAccountStaticCardItems(account)
        }
    })
}
