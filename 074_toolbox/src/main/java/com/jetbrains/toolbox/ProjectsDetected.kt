package com.jetbrains.toolbox

/** Reports that projects were detected. */
internal suspend fun ApplicationManager.sendProjectsDetected() {
    sendReport(UpdateReason.PROJECTS_DETECTED)
}
