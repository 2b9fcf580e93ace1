/*
 * Shows the JetBrains account card and a separator inside the caller's AnimatedVisibilityScope,
 * using a VerticalZebra layout with 1.5.unit spacing. The section appears only when the accounts
 * state holds an account.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private class JetBrainsAccountFadeContent(
    private val accountsState: SettingsViewState.Accounts,
    private val accountsModel: SettingsViewModel.Accounts
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // When jetBrainsAccount is null, the whole block is skipped, separator included, so
        // nothing is drawn.
        accountsState.jetBrainsAccount?.let { account ->
            VerticalZebra(1.5.unit) {
                // The modifier tags this card with the FormFields.Account key so that highlighting
                // by that key can find it.
                AccountCard(account, accountsModel, Modifier.highlightable(FormFields.Account))
                AccountSeparator()
            }
        }
    }
}
