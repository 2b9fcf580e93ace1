package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectId
import okio.Path

/**
 * An entry of a project's menu; the project list offers only the actions its project supports.
 */
sealed interface ProjectAction {
  /** Hides the project from the list. */
  data object Hide : ProjectAction

  /** Collects the logs of the project's tools (remote projects). */
  data object CollectLogs : ProjectAction

  /** Shows the project's folder in the system's file manager. */
  data class OpenInFileManager(val path: Path) : ProjectAction

  /** Indexes the project for code search. */
  data class IndexWithEmbArk(val projectId: ProjectId) : ProjectAction
}
