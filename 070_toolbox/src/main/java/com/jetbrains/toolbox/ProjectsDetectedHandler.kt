/*
 * Each call runs the installer's publishState with reason PROJECTS_DETECTED and ignores its Unit
 * argument.
 */
package com.jetbrains.toolbox

class ProjectsDetectedHandler(private val itemInstaller: ItemInstaller2) {
    suspend operator fun invoke(args: Unit): Unit {
        itemInstaller.publishState(UpdateReason.PROJECTS_DETECTED)
    }
}
