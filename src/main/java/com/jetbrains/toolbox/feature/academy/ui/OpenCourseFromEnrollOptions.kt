package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.OpenCourseInToolPresentation

import kotlinx.coroutines.CoroutineScope

// Opens the course of the chosen option; the returned request id is not used.
internal fun openCourseFromEnrollOptions(
    opener: CourseOpener,
    presentation: OpenCourseInToolPresentation
): suspend CoroutineScope.() -> Unit = {
    opener.open(presentation.request)
}
