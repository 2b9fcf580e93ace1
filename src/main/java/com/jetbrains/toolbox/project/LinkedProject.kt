package com.jetbrains.toolbox.project

/**
 * How another project relates to a project through version control.
 */
sealed interface LinkedProject {
  val projectId: ProjectId

  /** The project [projectId] is the repository this project is a working copy of, on [branch]. */
  data class HasVcsRoot(override val projectId: ProjectId, val branch: String?) : LinkedProject

  /** This project is the repository of the project [projectId]. */
  sealed interface IsVcsRoot : LinkedProject

  data class VcsRootOf(override val projectId: ProjectId) : IsVcsRoot
}
