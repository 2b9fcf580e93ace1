/*
 * Shows the Google account card followed by a separator in any ColumnScope caller.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

private class GoogleAccountZebraContent(
    private val accountsState: SettingsViewState.Accounts,
    private val accountsModel: SettingsViewModel.Accounts
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Unlike the other account sections, no null check or animation scope wraps this card.
        GoogleAccountCard(accountsState.googleAccount, accountsModel)
        AccountSeparator()
    }
}
