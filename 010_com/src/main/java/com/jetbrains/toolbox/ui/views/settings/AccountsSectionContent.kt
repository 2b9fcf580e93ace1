/*
 * Renders the enterprise part of the accounts settings, or nothing when the state has no
 * enterprise data. It shows one of two cards, chosen by whether an account is present, then a
 * leave-enterprise dialog governed by a saved flag, then a delimiter. Either card's callback opens
 * the dialog, and the dialog's dismiss callback closes it.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

internal class AccountsSectionContent(
    private val accountsState: SettingsViewState.Accounts,
    private val accountsModel: SettingsViewModel.Accounts
) {
    @Composable
    fun invoke(animatedScope: AnimatedVisibilityScope) {
        // This early return skips the whole column, including the delimiter.
        val enterpriseSettingsViewState = accountsState.enterprise ?: return

        Column(modifier = Modifier) {
            // rememberSaveable keeps the flag through configuration changes and saved-state
            // restoration, so an open dialog reappears after recreation.
            var isOpenedLeaveEnterpriseDialog by rememberSaveable { mutableStateOf(false) }

            // With an account present the account card is shown; otherwise the company card is
            // shown.
            if (enterpriseSettingsViewState.account != null) {
                EnterpriseAccountCard(enterpriseSettingsViewState) {
                    isOpenedLeaveEnterpriseDialog = true
                }
            } else {
                EnterpriseCompanyCard(
                    enterpriseSettingsViewState
                ) {
                    isOpenedLeaveEnterpriseDialog = true
                }
            }

            if (isOpenedLeaveEnterpriseDialog) {
                // The trailing lambda clears the flag, so the dialog is gone on the next
                // recomposition.
                LeavingEnterpriseDialog(LeaveEnterprise(accountsModel)) {
                    isOpenedLeaveEnterpriseDialog = false
                }
            }

            // The delimiter is drawn last in the column, whichever card is shown.
            AccountDelimiter()
        }
    }
}
