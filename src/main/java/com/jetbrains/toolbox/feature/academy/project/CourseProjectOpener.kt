/*
 * Contract for opening a course project from its data through a suspending call.
 */
package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData

interface CourseProjectOpener {
    suspend fun openCourseProject(projectData: CourseProjectData)
}
