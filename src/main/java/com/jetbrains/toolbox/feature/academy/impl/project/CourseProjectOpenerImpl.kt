package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher

/**
 * Opens a course project with the launch method it was detected with.
 */
internal class CourseProjectOpenerImpl(private val safeProjectLauncher: SafeProjectLauncher) : CourseProjectOpener {
    override suspend fun openCourseProject(projectData: CourseProjectData) {
        safeProjectLauncher.launchProject(projectData.projectId, projectData.launchMethodId)
    }
}
