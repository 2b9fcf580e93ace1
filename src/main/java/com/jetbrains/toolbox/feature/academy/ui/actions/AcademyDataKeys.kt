/*
 * Declares typed context keys through which academy actions read the selected course's project
 * data or its course id; each key is identified by its string name.
 */
package com.jetbrains.toolbox.feature.academy.ui.actions

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.actions.context.dataKey

object AcademyDataKeys {
    val CourseProjectData: DataKey<CourseProjectData> = dataKey<CourseProjectData>("courseProjectData")
    val CourseId: DataKey<String> = dataKey<String>("courseId")
}
