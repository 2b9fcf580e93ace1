package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.LicenseAgreement

/**
 * Interface for managing license agreements.
 * Provides methods to check and accept license agreements.
 */
interface LicenseAgreementManager {

    /**
     * Checks if the provided license agreement has been previously accepted.
     *
     * @param licenseAgreement the license agreement to verify.
     * @return True if the agreement is accepted, false otherwise.
     */
    fun isAccepted(licenseAgreement: LicenseAgreement): Boolean

    /**
     * Accepts the provided license agreement.
     *
     * @param licenseAgreement the license agreement to handle.
     */
    fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
}
