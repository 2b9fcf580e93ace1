/*
 * Holds a course list split into three groups: not started, in progress and completed.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity

internal data class CoursesByProgress(
    val notStartedCourses: List<CourseEntity>,
    val inProgressCourses: List<CourseEntity>,
    val completedCourses: List<CourseEntity>
)
