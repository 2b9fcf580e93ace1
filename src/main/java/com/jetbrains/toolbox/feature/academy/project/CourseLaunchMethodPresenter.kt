/*
 * Exposes course launch choices as flows, which may emit new values over time.
 */
package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.LaunchInfo
import kotlinx.coroutines.flow.Flow

interface CourseLaunchMethodPresenter {
    fun presentation(projectData: CourseProjectData): Flow<CourseLaunchMethodPresentation>

    /**
     * Emits lists of entries, each pairing a name and icon with a ready open request.
     */
    fun openCourseRequestPresentation(launchInfo: LaunchInfo, courseId: String): Flow<List<OpenCourseInToolPresentation>>
}
