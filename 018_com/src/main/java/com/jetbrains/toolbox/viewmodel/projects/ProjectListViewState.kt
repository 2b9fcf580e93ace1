package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.tools.model.ProjectId

data class ProjectListViewState(
  val favoriteProjects: List<FileSystemProjectViewState>,
  val fileSystemProjects: List<FileSystemProjectViewState>,
  val spaceProjects: Map<SpaceInstanceViewState, List<SpaceRepositoryViewState>>,
  val devcontainersState: DevcontainersManager.State,
  val currentlyOpening: List<ProjectId>
) {
  /**
   * Favorites come first; a project present in both lists appears twice.
   */
  fun environmentViewProjects(): List<FileSystemProjectViewState> = favoriteProjects + fileSystemProjects

  /**
   * Ignores devcontainersState and currentlyOpening, so a list holding only devcontainers still
   * counts as empty.
   */
  fun isEmpty() =
    favoriteProjects.isEmpty() &&
        fileSystemProjects.isEmpty() &&
        spaceProjects.isEmpty()

  fun isNotEmpty() = isEmpty().not()
}
