package com.jetbrains.toolbox.project

/**
 * A project as one source found it.
 */
data class DetectedProject(
  val project: Project,
  val source: ProjectSource,
)
