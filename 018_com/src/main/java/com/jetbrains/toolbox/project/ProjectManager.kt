/*
 * Exposes the current project catalog as an observable snapshot and launches a project with a
 * chosen launch method. Model bundles projects, launch methods and per-project priority maps,
 * resolving ids by linear search.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * Manages projects and the methods to launch them
 */
interface ProjectManager {
    @Serializable
    data class Model(
        val projects: Collection<Project>, val launchMethods: Collection<LaunchMethod>,
        val launchMethodsForProjects: Map<ProjectId, Map<LaunchMethodId, LaunchMethodPriority>>,
        val linkedProjects: Map<ProjectId, Collection<LinkedProject>>,
        val sources: Map<ProjectId, Collection<ProjectSource>>,
    ) {
        fun get(id: ProjectId) = projects.firstOrNull { it.id == id }
        /**
         * Overload picked by id type; returns null when no launch method matches.
         */
        fun get(id: LaunchMethodId) = launchMethods.firstOrNull { it.id == id }
        // Launch methods of the project, highest priority first; unknown ids are skipped
        fun sortedLaunchMethods(projectId: ProjectId) = launchMethodsForProjects[projectId]?.entries?.sortedByDescending {
            // Sorting by value relies on LaunchMethodPriority being comparable; equal priorities
            // keep map iteration order.
            it.value
        }?.mapNotNull { get(it.key) } ?: emptyList()
    }

    val state: StateFlow<Model>

    suspend fun launch(project: Project, launchMethod: LaunchMethod)
}
