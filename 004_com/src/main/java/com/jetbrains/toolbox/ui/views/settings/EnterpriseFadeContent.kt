/*
 * Renders the enterprise section as an invoke extension on AnimatedVisibilityScope, reading the
 * shared state holder on each composition. Either card sets a saveable flag that shows the leave
 * dialog, which passes leaving on to the accounts model.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private class EnterpriseFadeContent(
    private val stateCopy: MutableState<SettingsViewState.Enterprise?>,
    private val accountsModel: SettingsViewModel.Accounts
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // A null value renders nothing, and reading the holder's value inside composition makes
        // this block recompose when the holder changes.
        stateCopy.value?.let {
            VerticalZebra(1.5.unit) {
                // rememberSaveable keeps an open dialog open across activity recreation, but the
                // flag resets once a null state drops this block from composition.
                var showLeaveDialog by rememberSaveable {
                    mutableStateOf(false)
                }
                // With a non-null account the account card is shown, otherwise the company card;
                // both callbacks only raise the flag.
                if (it.account != null) {
                    EnterpriseAccountCard(it) {
                        showLeaveDialog = true
                    }
                } else {
                    EnterpriseCompanyCard(it) {
                        showLeaveDialog = true
                    }
                }
                if (showLeaveDialog) {
                    // leaveEnterprise goes in as a function reference, and the trailing lambda
                    // only clears the flag.
                    LeavingEnterpriseDialog(accountsModel::leaveEnterprise) {
                        showLeaveDialog = false
                    }
                }
                AccountSeparator()
            }
        }
    }
}
