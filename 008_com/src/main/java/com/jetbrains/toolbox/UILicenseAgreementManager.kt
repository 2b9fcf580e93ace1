/*
 * Decides whether a tool build may proceed on license grounds. A build with no license agreement,
 * or with one already accepted, passes at once. Otherwise the shared modal state is switched to a
 * license prompt, the call suspends until that state is Normal again, and acceptance is checked
 * once more.
 */
package com.jetbrains.toolbox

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

        if (licenseAgreementManager.isAccepted(licenseAgreement)) {
            return true
        }

        // The prompt is set only if the state is Normal at this moment; if another modal is
        // showing, no prompt appears, but the wait below still lasts until Normal returns.
        uiGlobalState.state.compareAndSet(
            UIModalState.Normal,
            UIModalState.LicenseAgreement(licenseAgreement, build.tool.name)
        )

        // Suspend until the license dialog is closed and the state returns to Normal
        uiGlobalState.state.takeWhile { it !is UIModalState.Normal }.collect()

        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
