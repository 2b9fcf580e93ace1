/*
 * Removes projects whose file system paths are gone from each project model emitted by an input
 * state flow. collect runs every model through update, which checks each project against the file
 * system, and retain then drops the sources, linked projects and launch methods tied to the
 * removed project ids. If an update throws, the error is logged and the unchanged model is passed
 * on.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A [updater][ProjectModelUpdater] that removes the projects from the model for which the corresponding path on the file system is no longer available.
 *
 * @property fileSystem the file system accessor.
 */
class ProjectExistenceCheckUpdater(private val fileSystem: FileSystem) : ProjectModelUpdater {

    override val order: Int = 0
    override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> = input.mapState {
        return@mapState try {
            update(it)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't update project model")
            it
        }
    }

    private fun update(model: ProjectManager.Model): ProjectManager.Model {
        val updatedProjects = model.projects.toMutableSet()
        val projectIterator = updatedProjects.iterator()

        while (projectIterator.hasNext()) {
            val project = projectIterator.next()
            // A FleetWorkspace stays if at least one of its paths exists; project kinds other than
            // FleetWorkspace and FileSystemProject are always kept.
            val shouldRetain = when (project) {
                is FileSystemProject -> project.directory.safeCheckExists()
                is FleetWorkspace -> project.paths.any { it.safeCheckExists() }
                else -> true
            }

            if (shouldRetain.not()) {
                Logger.debug("Removing non-existing project '${project.id}'")
                projectIterator.remove()
            }
        }
        return model.retain(updatedProjects.toSet())
    }

    private fun ProjectManager.Model.retain(retainedProjects: Set<Project>): ProjectManager.Model {
        // Equal sizes mean nothing was removed, so the same model instance is returned and no
        // filtering runs.
        if (projects.size == retainedProjects.size) {
            return this
        }
        val updatedProjectIds = retainedProjects.map { it.id }.toSet()
        val retainedSources = sources.filterKeys { it in updatedProjectIds }
        val updatedLinkedProjects = linkedProjects.filterKeys { it in updatedProjectIds }
            .mapValues { entry -> entry.value.filter { it.projectId in updatedProjectIds }.toSet() }
        val retainedLaunchMethodsForProject = launchMethodsForProjects.filterKeys { it in updatedProjectIds }
        // A launch method stays only if some retained project still maps its id, so methods used
        // only by removed projects leave launchMethods as well.
        val retainedLaunchMethodIds = retainedLaunchMethodsForProject.values.flatMap { it.keys }.toSet()
        val retainedLaunchMethods = launchMethods.filter { it.id in retainedLaunchMethodIds }.toSet()
        return copy(
            projects = retainedProjects,
            launchMethods = retainedLaunchMethods,
            launchMethodsForProjects = retainedLaunchMethodsForProject,
            linkedProjects = updatedLinkedProjects,
            sources = retainedSources
        )
    }
    
    private fun Path.safeCheckExists(): Boolean {
        return try {
            fileSystem.exists(this)
        } catch (e: IOException) {
            Logger.warn("Couldn't check existence of path $this due to error ${e.message}")
            // A failed check counts as existing, so an error while checking never removes a
            // project.
            true
        } catch (e: Exception) {
            Logger.error(e, "Couldn't check existence of path $this")
            true
        }
    }
    
}
