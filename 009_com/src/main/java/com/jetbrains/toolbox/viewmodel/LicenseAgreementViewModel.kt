/*
 * Shows a license agreement's HTML and resolves the NewLicenseAgreement modal. Accept passes the
 * agreement to the manager and then closes the modal; decline only closes it.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import kotlinx.coroutines.flow.update

class LicenseAgreementViewModel(private val licenseAgreement: LicenseAgreement,
                                val toolName: String,
                                private val licenseAgreementManager: LicenseAgreementManager,
                                private val uiGlobalState: UIGlobalState) {
    fun getHtmlText() = licenseAgreement.fullHtml

    fun decline() {
        // MutableStateFlow.update retries the lambda until its compare-and-set succeeds, so only a
        // state that is still NewLicenseAgreement becomes Normal, and any other modal is kept.
        uiGlobalState.state.update {
            if (it is UIModalState.NewLicenseAgreement) {
                UIModalState.Normal
            } else it
        }
    }

    fun accept() {
        // The manager is called before the state check, so acceptance goes through even when the
        // modal has already changed.
        licenseAgreementManager.acceptLicenseAgreement(licenseAgreement)
        uiGlobalState.state.update {
            if (it is UIModalState.NewLicenseAgreement) {
                UIModalState.Normal
            } else it
        }
    }
}
