package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.LicenseAgreement
import kotlinx.coroutines.CompletableDeferred

/**
 * State of the main footer.
 */
class MainFooterState(
	val toolName: String,
	val licenseAgreement: LicenseAgreement,
	val isEuaAccepted: CompletableDeferred<Boolean>,
)
