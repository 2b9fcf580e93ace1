package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.tools.ShowLicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UILicenseAgreementManager(
    private val uiGlobalState: UIGlobalState,
    private val licenseAgreementManager: LicenseAgreementManager,
) {
    /**
     * Shows a license agreement, if required, to the user and asks them to
     * accept it.  Returns true if already accepted or now accepted, false if
     * the user did not accept it.
     */
    suspend fun acceptLicenseAgreement(name: String, licenseAgreement: LicenseAgreement?): Boolean {
        if (precheckLicenseAgreement(licenseAgreement)) return true

        // The !! cannot fail: the precheck returns true for a null agreement, so only a non-null
        // one reaches here.
        return showLicenseAndAwaitAcceptance(name, licenseAgreement!!)
    }

    /**
     * True, with no UI shown, when there is no agreement or it was already accepted.
     */
    fun precheckLicenseAgreement(licenseAgreement: LicenseAgreement?) =
        licenseAgreement == null || licenseAgreementManager.isAccepted(licenseAgreement)

    /**
     * Shows the license and waits for the user to accept the license before returning
     */
    suspend fun showLicenseAndAwaitAcceptance(name: String, licenseAgreement: LicenseAgreement): Boolean {
        // Only a Normal state is replaced. If another modal is showing, it is left alone, and the
        // wait below lasts until that modal closes.
        uiGlobalState.updateState { currentState ->
            when (currentState) {
                is UIModalState.Normal -> {
                    UIModalState.LicenseAgreement(licenseAgreement, name)
                }

                else -> {
                    currentState
                }
            }
        }

        // wait for the license agreement to be dismissed one way or the other
        uiGlobalState.state.takeWhile {
            // collect() returns only once the state is Normal again, and suspends indefinitely if
            // it never is.
            it !is UIModalState.Normal
        }.collect()

        // we should know by now whether the license was accepted or not
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }

    /**
     * Shows the agreement of [request] and completes its continuation with whether the user
     * accepted it.
     */
    suspend fun userAgreementJob(request: ShowLicenseAgreement) {
        request.continuation.complete(showLicenseAndAwaitAcceptance(request.toolName, request.licenseAgreement))
    }
}
