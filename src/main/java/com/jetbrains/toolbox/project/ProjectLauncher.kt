package com.jetbrains.toolbox.project

/**
 * Opens the projects it can launch with a launch method.
 */
interface ProjectLauncher {
    fun canLaunch(project: Project): Boolean

    suspend fun launch(project: Project, launchMethod: LaunchMethod)
}
