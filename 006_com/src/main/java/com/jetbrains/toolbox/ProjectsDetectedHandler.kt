/*
 * Republishes update state with PROJECTS_DETECTED as the reason whenever invoked.
 */
package com.jetbrains.toolbox

internal class ProjectsDetectedHandler(private val updateManager: UpdateManager) {
  suspend operator fun invoke(it: Unit) {
    updateManager.publishState(UpdateReason.PROJECTS_DETECTED)
  }
}
