/*
 * Suspends until a tool build's license agreement is settled. It returns true at once if the build
 * has no agreement or it is already accepted; otherwise it opens the dialog through UIGlobalState
 * and waits for it to close.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UILicenseAgreementManager(
    private val uiGlobalState: UIGlobalState,
    private val licenseAgreementManager: LicenseAgreementManager,
) {

    suspend fun acceptLicenseAgreement(build: ToolBuild): Boolean {
        val licenseAgreement = build.tool.licenseAgreement ?: return true

        if (licenseAgreementManager.isAccepted(licenseAgreement)) return true

        // Switches state only if no other modal is open. If another modal is showing, this license
        // is not displayed, yet the code below still waits for the state to become Normal and then
        // re-checks acceptance.
        uiGlobalState.state.compareAndSet(
            UIModalState.Normal, UIModalState.NewLicenseAgreement(
                licenseAgreement,
                build.tool.name
            )
        )

        // Wait until the license dialog is closed
        uiGlobalState.state.takeWhile {
            it != UIModalState.Normal
        }.collect()

        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
