/*
 * Suspending task that publishes the given change reason through the projects repository.
 */
package com.jetbrains.toolbox

suspend fun ProjectsManagerTask(activityScope: ChangeReason, projectsRepository: ProjectsRepository) {
    projectsRepository.publishChange(activityScope)
}
