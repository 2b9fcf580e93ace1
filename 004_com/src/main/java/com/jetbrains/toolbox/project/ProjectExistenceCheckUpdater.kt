/*
 * Keeps the deleted flag of checked-out projects in step with the filesystem and with explicit
 * deletion requests. markDeleted adds ids to a state flow, and updateProjectModel combines that
 * flow with the incoming model flow. A new model or a new deletion therefore re-maps every
 * project. If updating one project throws, the error is logged and that project is left as it was.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Marks checked-out projects as deleted when their paths no longer exist in the filesystem
 * or when they were explicitly marked as deleted.
 */
internal class ProjectExistenceCheckUpdater(
    private val fileSystem: FileSystem
) : ProjectModelUpdater {
    /**
     * Ids are only ever added to this set. An id in it keeps the project marked deleted even when
     * its path exists, because update checks it before touching the filesystem.
     */
    private val _deletedProjects: MutableStateFlow<Set<ProjectId>> = MutableStateFlow(emptySet())

    override val order: Int
        get() = 8

    override fun updateProjectModel(input: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> =
        combine(input, _deletedProjects) { model, deletedProjects ->
            model.copy(
                projects = model.projects.map { project ->
                    updateSafe(project, deletedProjects)
                }.toSet()
            )
        }


    /**
     * Marking an id that is already in the set produces an equal set, so the state flow does not
     * emit and the model is not recomputed.
     */
    fun markDeleted(projectId: ProjectId) {
        _deletedProjects.update { it + projectId }
    }

    /**
     * The catch leaves a project that fails to update in its prior state rather than failing the
     * whole model emission.
     */
    private fun updateSafe(project: Project, deletedProjects: Set<ProjectId>): Project {
        return try {
            update(project, deletedProjects)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't update project ${project.id}")
            project
        }
    }

    private fun update(project: Project, deletedProjects: Set<ProjectId>): Project {
        return when (project) {
            is CheckedOutProject -> {
                if (deletedProjects.contains(project.id)) {
                    Logger.debug("Marking previously existing project '${project.id}' as non-existing, because it was marked as deleted explicitly")
                    return project.setDeleted(true)
                }
                // A Fleet workspace counts as existing if any one of its paths exists; any other
                // checked-out kind is returned unchanged.
                val exists = when (project) {
                    is FileSystemProject -> safeCheckExists(project.directory)
                    is FleetWorkspace -> project.paths.any(::safeCheckExists)
                    else -> return project
                }
                // The project is changed only when the check disagrees with its flag; for example,
                // exists=true with deleted=true gives setDeleted(false).
                return when {
                    // the previously non-existent project now exists, update its state in the model
                    exists && project.deleted -> {
                        Logger.debug("Marking previously non-existing project '${project.id}' as existing")
                        project.setDeleted(false)
                    }
                    // it no longer exists lets mark it deleted
                    !exists && !project.deleted -> {
                        Logger.debug("Marking project '${project.id}' as non-existing")
                        project.setDeleted(true)
                    }

                    // check did not change the model so do not change anything
                    else -> project
                }
            }

            else -> project
        }
    }

    /**
     * Any error during the check is treated as "exists", so a failing check never marks a project
     * deleted.
     */
    private fun safeCheckExists(path: Path): Boolean {
        return try {
            fileSystem.exists(path)
        } catch (e: IOException) {
            Logger.warn("Couldn't check existence of path $path due to error ${e.message}")
            true
        } catch (e: Exception) {
            Logger.error(e, "Couldn't check existence of path $path")
            true
        }
    }
}
