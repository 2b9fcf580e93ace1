/*
 * Keeps a project model in which each checked-out file-system project or workspace has its deleted
 * flag match whether its paths exist on disk. Each model from the input flow is re-checked and
 * stored in one state flow, which markDeleted and checkProject also edit in place. Errors during a
 * check are logged: the project is left as it was, and a path whose existence cannot be read
 * counts as existing.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ProjectExistenceCheckUpdater(
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope
) : ProjectModelUpdater {

  private val _model = MutableStateFlow<ProjectManager.Model?>(null)

  override fun updateProjectModel(input: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> {
    // UNDISPATCHED runs the coroutine in the caller's thread up to its first suspension, so
    // collection of input has started before the flow is returned.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      input.collect { model ->
        _model.value = model.copy(projects = model.projects.map { updateSafe(it) }.toSet())
      }
    }

    // Hides the initial null until the first input model has been checked.
    return _model.filterNotNull()
  }

  fun markDeleted(projectId: ProjectId) {
    // update reruns the lambda if the model changes concurrently; with no model yet, nothing
    // happens.
    _model.update {
      it?.copy(projects = it.projects.map { project ->
        if (project.id == projectId && project is CheckedOutProject) {
          project.setDeleted(true)
        } else {
          project
        }
      }.toSet())
    }
  }

  fun checkProject(projectId: ProjectId): Boolean {
    // Stays false when the id is not in the model, there is no model, or the project is not
    // checked out, so the method then returns true.
    var deleted = false
    _model.update {
      it?.copy(projects = it.projects.map { project ->
        if (project.id == projectId) {
          val result = updateSafe(project)
          if (result is CheckedOutProject) {
            deleted = result.deleted
          }

          result
        } else {
          project
        }
      }.toSet())
    }

    return !deleted
  }

  /**
   * Any exception from the check keeps the original project.
   */
  private fun updateSafe(project: Project) = try {
    update(project)
  } catch (e: Exception) {
    Logger.error(e, "Couldn't update project ${project.id}")
    project
  }

  private fun update(project: Project): Project {
    if (project !is CheckedOutProject) return project

    val exists = when (project) {
      is FileSystemProject -> {
        safeCheckExists(project.directory)
      }
      is AirWorkspace -> {
        // One existing path is enough; a workspace with no paths counts as missing and is marked
        // deleted.
        project.paths.any { safeCheckExists(it) }
      }
      // other project types are left unchanged
      else -> {
        return project
      }
    }

    // The flag is only rewritten when it disagrees with the disk, so a project whose state already
    // matches is returned as the same instance.
    if (exists && project.deleted) {
      Logger.debug("Marking previously non-existing project '${project.id}' as existing")
      return project.setDeleted(false)
    }

    if (!exists && !project.deleted) {
      Logger.debug("Marking project '${project.id}' as non-existing")
      return project.setDeleted(true)
    }

    return project
  }

  /** Will return true in case of an error */
  private fun safeCheckExists(path: Path) = try {
    fileSystem.exists(path)
  } catch (e: IOException) {
    Logger.warn("Couldn't check existence of path $path due to error ${e.message}")
    // Treating an unreadable path as existing means an error never marks a project deleted.
    true
  } catch (e: Exception) {
    Logger.error(e, "Couldn't check existence of path $path")
    true
  }

  override val order: Int = 8
}
