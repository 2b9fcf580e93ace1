package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.OpenCourseInToolPresentation

import kotlinx.coroutines.CoroutineScope

// Opens the course of the given presentation; the returned request id is not used.
internal fun openCourseFromEnrollButton(
    opener: CourseOpener,
    request: OpenCourseInToolPresentation
): suspend CoroutineScope.() -> Unit = {
    opener.open(request.request)
}
