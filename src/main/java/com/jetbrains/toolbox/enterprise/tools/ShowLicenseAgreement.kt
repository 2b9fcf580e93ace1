package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.tools.model.LicenseAgreement
import kotlinx.coroutines.CompletableDeferred

/**
 * This class holds information about a license agreement that should be shown to the user.
 */
data class ShowLicenseAgreement(
    val toolName: String,
    val licenseAgreement: LicenseAgreement,
    val continuation: CompletableDeferred<Boolean>
)
