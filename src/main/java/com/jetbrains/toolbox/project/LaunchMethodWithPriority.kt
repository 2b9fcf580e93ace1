package com.jetbrains.toolbox.project

/**
 * A way to open a project, with the priority that orders it among the project's other ways.
 */
data class LaunchMethodWithPriority(
  val method: LaunchMethod,
  val priority: LaunchMethodPriority,
)
