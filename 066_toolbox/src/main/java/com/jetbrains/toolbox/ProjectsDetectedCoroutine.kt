/*
 * Asks the application manager to publish a snapshot tagged with the PROJECTS_DETECTED event.
 */
package com.jetbrains.toolbox

private class ProjectsDetectedCoroutine(private val applicationManager: ApplicationManager) {
    suspend fun invoke() {
        applicationManager.publishSnapshot(ApplicationEvent.PROJECTS_DETECTED)
    }
}
