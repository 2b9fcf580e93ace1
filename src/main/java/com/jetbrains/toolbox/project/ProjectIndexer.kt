/*
 * Contract for indexing projects and reporting an action per project id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

interface ProjectIndexer {

  val actionsPerProject: Flow<Map<ProjectId, ProjectIndexerAction>>

  /**
   * Returns the Job, so callers can join or cancel the indexing.
   */
  fun index(projectId: ProjectId): Job
}
