/*
 * Backs the license agreement dialog by exposing the agreement's HTML and tool name. Both accept
 * and decline return the shared modal state to Normal, and accept first records the acceptance
 * through the manager.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import kotlinx.coroutines.flow.update

class LicenseAgreementViewModel(
    private val licenseAgreement: LicenseAgreement,
    val toolName: String,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val uiGlobalState: UIGlobalState
) {
    val htmlText: String
        get() = licenseAgreement.fullHtml

    fun decline() {
        // update applies the lambda atomically, and only a LicenseAgreement state is cleared, so
        // any other modal state set meanwhile is kept.
        uiGlobalState.state.update { currentState ->
            if (currentState is UIModalState.LicenseAgreement) {
                UIModalState.Normal
            } else {
                currentState
            }
        }
    }

    fun accept() {
        // Acceptance is recorded before the dialog closes, so if this call throws, the modal state
        // stays unchanged.
        licenseAgreementManager.acceptLicenseAgreement(licenseAgreement)
        uiGlobalState.state.update { currentState ->
            if (currentState is UIModalState.LicenseAgreement) {
                UIModalState.Normal
            } else {
                currentState
            }
        }
    }
}
