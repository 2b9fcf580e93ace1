package com.jetbrains.toolbox.project

/**
 * A project with the sources that found it.
 */
data class DetectedProject(
  val project: Project,
  val sources: Collection<ProjectSource>,
)
