/*
 * Keeps a copy of the enterprise state that is set when an enterprise first appears and refreshed
 * while it has an account. Nothing here ever resets the copy to null.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

internal fun syncEnterpriseState(
    accountsState: SettingsViewState.Accounts,
    stateCopy: MutableState<SettingsViewState.Enterprise?>
) {
    if (stateCopy.value == null && accountsState.enterprise != null) {
        // Copy when nothing has been copied yet
        stateCopy.value = accountsState.enterprise
    }
    // Example: an enterprise without an account, after a first copy exists, leaves that earlier
    // copy unchanged.
    if (accountsState.enterprise?.account != null) {
        // Enterprise account is present
        stateCopy.value = accountsState.enterprise
    }
}
