/*
 * Declares how the UI starts projects and tracks the ids of projects currently being opened.
 * Launching with the default method reports its outcome as a Result, while launching with an
 * explicit method returns nothing.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface SafeProjectLauncher {
  val currentlyOpening: StateFlow<List<ProjectId>>

  suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): Result

  suspend fun launchProject(projectId: ProjectId, launchMethodId: LaunchMethodId)

  fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId)

  /**
   * PathDoesNotExist is the only outcome carrying data: the project id and the missing path.
   */
  sealed interface Result {
    data object Success : Result
    data object NoProject : Result
    data object NoLaunchMethod : Result
    data object ToolNotInstalled : Result
    data object Error : Result
    data class PathDoesNotExist(val projectId: ProjectId, val path: String) : Result
  }
}
