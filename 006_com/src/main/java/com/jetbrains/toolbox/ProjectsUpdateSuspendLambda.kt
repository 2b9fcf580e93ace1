/*
 * Suspend function object that forwards a possibly null profile key to the projects manager's
 * refresh.
 */
package com.jetbrains.toolbox

internal class ProjectsUpdateSuspendLambda(private val projectsManager: ProjectsManager): suspend (ProfileKey?) -> Unit {

    override suspend fun invoke(profileKey: ProfileKey?) {
        projectsManager.refresh(profileKey)
    }
}
