/*
 * Makes a tool action wait for license acceptance by putting a license modal into the shared UI
 * state and suspending until that modal is gone.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

internal class UILicenseAgreementManager(private val uiGlobalState: UIGlobalState, private val licenseAgreementManager: LicenseAgreementManager) {
   /**
    * Returns true at once when there is no agreement or it is already accepted; otherwise the
    * result is the acceptance status read after the modal closes.
    */
   suspend fun acceptLicenseAgreement(name: String, licenseAgreement: LicenseAgreement?): Boolean {
        if (licenseAgreement == null) {
            return true
        }
        if (licenseAgreementManager.isAccepted(licenseAgreement)) {
            return true
        }
        // The switch happens only from Normal, so if another kind of modal is open the wait below
        // ends at once and the current acceptance status is returned.
        uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.LicenseAgreement(licenseAgreement, name))
        // wait until the license agreement dialog is closed
        uiGlobalState.state.takeWhile { it is UIModalState.LicenseAgreement }.collect()
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }

}
