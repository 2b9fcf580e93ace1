package com.jetbrains.toolbox.project

/**
 * The launch method a project opens with by default: the first of its sorted launch methods.
 */
fun ProjectManager.Model.preferredLaunchMethod(projectId: ProjectId): LaunchMethod? =
  sortedLaunchMethods(projectId).firstOrNull()
