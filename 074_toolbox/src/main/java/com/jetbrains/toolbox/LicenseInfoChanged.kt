package com.jetbrains.toolbox

/** Reports a change of license information. */
internal suspend fun ApplicationManager.sendLicenseInfoChanged() {
    sendReport(UpdateReason.LICENSE_INFO_CHANGED)
}
