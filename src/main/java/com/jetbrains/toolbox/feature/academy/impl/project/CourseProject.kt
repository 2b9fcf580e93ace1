package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * A detected course record matched to the known project at its location and the launch method
 * of the tool that holds the record.
 */
internal data class CourseProject(
    val projectId: ProjectId,
    val launchMethodId: LaunchMethodId,
    val courseRecord: CourseStorageRecord,
)
