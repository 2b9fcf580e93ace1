package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * This class is for the Enterprise/Company card and the dialog related to it.
 */
class AppSettingsEnterpriseFadeContent(
    private val stateCopy: MutableState<SettingsViewState.Enterprise?>,
    private val accountsModel: SettingsViewModel.Accounts
) {
    /**
     * Renders from stateCopy rather than live state, so the card stays drawn after the enterprise
     * becomes null, since syncEnterpriseState never clears it.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Show the copied Enterprise state
        stateCopy.value?.let { state ->
            VerticalZebra(1.5.unit) {
                // Saveable so an open dialog survives state restoration; it starts closed.
                val openDialog = rememberSaveable { mutableStateOf(false) }
                // Keyed on openDialog so both cards get the same callback instance across
                // recompositions.
                val openDialogHandler = remember (openDialog) { { openDialog.value = true } }

                if (state.account == null) {
                    // Company card
                    EnterpriseCompanyCard(state, openDialogHandler)
                } else {
                    EnterpriseAccountCard(state, openDialogHandler)
                }

                if (openDialog.value) {
                    // The bound reference is remembered so the dialog gets one stable callback per
                    // model.
                    val success = remember(accountsModel) { accountsModel::leaveEnterprise }
                    LeavingEnterpriseDialog(
                        onLeaveConfirmed = success,
                        dismiss = remember (openDialog) { { _: FusEnums.UIGenerator -> openDialog.value = false } }
                    )
                }
                AccountSeparator()
            }
        }
    }
}
