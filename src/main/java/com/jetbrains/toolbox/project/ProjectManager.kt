package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

interface ProjectManager {
    val state: StateFlow<Model>

    /**
     * Launches the given [project] using the given [launchMethod].
     *
     * This is an asynchronous call.
     *
     * @param project the project to launch
     * @param launchMethod the launch method to use
     */
    suspend fun launch(project: Project, launchMethod: LaunchMethod)

    /**
     * Both get lookups scan linearly and return the first match, so a duplicated id resolves to
     * its earliest entry.
     */
    @Serializable
    data class Model(
        val projects: Collection<Project>,
        val launchMethods: Collection<LaunchMethod>,
        val launchMethodsForProjects: Map<ProjectId, Map<LaunchMethodId, LaunchMethodPriority>>,
        val linkedProjects: Map<ProjectId, Collection<LinkedProject>>,
        val sources: Map<ProjectId, Collection<ProjectSource>>
    ) {
        /**
         * Retrieve a [Project] by its [ProjectId], or null if it is not in the [projects] list.
         */
        operator fun get(id: ProjectId): Project? = projects.firstOrNull { it.id == id }

        /**
         * Retrieve a [LaunchMethod] by its [LaunchMethodId], or null if it is not in the [launchMethods] list.
         */
        operator fun get(id: LaunchMethodId): LaunchMethod? =
            launchMethods.firstOrNull { it.id == id }

        /**
         * Retrieve a list of [LaunchMethod] for a given project, ordered by descending [LaunchMethodPriority].
         */
        fun sortedLaunchMethods(projectId: ProjectId): List<LaunchMethod> {
            // Unknown projects yield an empty list, and ids missing from launchMethods are dropped
            // rather than failing. The sort is stable, so methods with equal priority keep the
            // map's iteration order.
            return launchMethodsForProjects[projectId]?.entries?.sortedByDescending { it.value }?.mapNotNull {
                get(it.key)
            } ?: emptyList()
        }
    }
}
