/*
 * Pairs a course project's ID and launch method with optional solved and total task counts.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ProjectId

data class CourseProjectData(
  val projectId: ProjectId,
  val launchMethodId: LaunchMethodId,
  val tasksSolved: Int?,
  val tasksTotal: Int?
)
