package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

interface ProjectManager {
    /**
     * Flow of projects with additional data
     */
    val state: StateFlow<Model>

    /**
     * Immutable type
     */
    @Serializable
    data class Model(
        val projects: Collection<Project>,
        val launchMethods: Collection<LaunchMethod>,
        val launchMethodsForProjects: Map<ProjectId, Map<LaunchMethodId, LaunchMethodPriority>>,
        val linkedProjects: Map<ProjectId, Collection<LinkedProject>>,

        val sources: Map<ProjectId, Collection<ProjectSource>>,
    ) {
        fun get(id: ProjectId): Project? {
            // Linear scan; if ids repeat, the first match wins.
            return projects.firstOrNull { it.id == id }
        }

        fun get(id: LaunchMethodId): LaunchMethod? {
            return launchMethods.firstOrNull { it.id == id }
        }

        // Launch methods of the project, highest priority first
        fun sortedLaunchMethods(projectId: ProjectId): List<LaunchMethod> {
            // The sort is stable, so methods of equal priority keep the map's iteration order.
            val sortedLaunchMethods = launchMethodsForProjects[projectId]?.entries?.sortedByDescending { it.value }
            // Ids with no entry in launchMethods are dropped; a project missing from the map gives
            // an empty list, not null.
            return sortedLaunchMethods?.mapNotNull { get(it.key) } ?: emptyList()
        }
    }

    /**
     * Launches the project with the given launch method
     *
     * @param project which project to open
     * @param launchMethod the launch method to use
     */
    suspend fun launch(
        project: Project,
        launchMethod: LaunchMethod,
    )
}
