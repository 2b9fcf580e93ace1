/*
 * Contract mapping course project data to a flow of launch method presentations, which can emit
 * more than one presentation per project.
 */
package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import kotlinx.coroutines.flow.Flow

interface CourseLaunchMethodPresenter {
    fun presentation(projectData: CourseProjectData): Flow<CourseLaunchMethodPresentation>
}
