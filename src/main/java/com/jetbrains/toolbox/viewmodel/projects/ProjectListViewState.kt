/*
 * Groups the projects to display into favourites and the rest, plus the ids of projects being
 * opened.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.model.ProjectId

data class ProjectListViewState(
  val favoriteProjects: List<FileSystemProjectViewState>,
  val fileSystemProjects: List<FileSystemProjectViewState>,
  val currentlyOpening: List<ProjectId>
) {
  /**
   * Favourites come first, then the other file-system projects. A project present in both lists
   * appears twice.
   */
  fun environmentViewProjects(): List<FileSystemProjectViewState> = favoriteProjects + fileSystemProjects

  /**
   * Ignores currentlyOpening.
   */
  fun isEmpty() =
    favoriteProjects.isEmpty() &&
        fileSystemProjects.isEmpty()

  fun isNotEmpty() = isEmpty().not()
}
