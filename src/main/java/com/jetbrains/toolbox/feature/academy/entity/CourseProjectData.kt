/*
 * Ties a course to its opened project through the project and launch method ids, a record id, a
 * location and optional task counts.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ProjectId

import okio.Path

data class CourseProjectData(
    val projectId: ProjectId,
    val launchMethodId: LaunchMethodId,
    val recordId: CourseProjectRecordId,
    val location: Path,
    val tasksSolved: Int?,
    val tasksTotal: Int?,
)
