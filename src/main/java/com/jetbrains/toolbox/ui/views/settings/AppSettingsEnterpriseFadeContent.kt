/*
 * Draws the enterprise section of settings from a supplied copy of the enterprise state. It shows
 * a company card when no account is attached, and an account card otherwise. Either card gets a
 * handler that opens a leave-enterprise confirmation dialog. The dialog's open flag lives inside
 * the zebra layout, and the dialog's dismiss callback resets it.
 */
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
 * The Enterprise/Company card and the dialog related to it.
 */
@Composable
internal fun EnterpriseAccountCard(
    model: SettingsViewModel.Accounts,
    info: SettingsViewState.Enterprise?
) {
    // Renders from the copy it is given rather than live state, so the card stays drawn after the
    // enterprise becomes null.
        // Show the copied Enterprise state
        info?.let { state ->
            VerticalZebra(1.5.unit) {
                // rememberSaveable keeps the open flag through saved-state restoration, so a
                // dialog that was showing is shown again after recreation.
                val openDialog = rememberSaveable { mutableStateOf(false) }
                // Keyed on openDialog, so the cards receive the same lambda instance across
                // recompositions while the state object is unchanged.
                val openDialogHandler = remember (openDialog) { { openDialog.value = true } }

                // A null account selects the company card, and a non-null account selects the
                // account card.
                if (state.account == null) {
                    // Company card
                    EnterpriseCompanyCard(state, openDialogHandler)
                } else {
                    EnterpriseAccountCard(state, openDialogHandler)
                }

                if (openDialog.value) {
                    // The primary action is a bound reference to leaveEnterprise, remembered per
                    // model; unlike dismiss, it does not reset openDialog itself.
                    val success = remember(model) { model::leaveEnterprise }
                    LeavingEnterpriseDialog(
                        onPrimaryAction = success,
                        onDismissAction = remember (openDialog) { { _: FusEnums.UIGenerator -> openDialog.value = false } }
                    )
                }
                // The separator follows whichever card was drawn.
                AccountSeparator()
            }
        }
    }
