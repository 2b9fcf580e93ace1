/*
 * Declares static composition locals that let renderers hand course collaborators down to
 * composables without passing parameters.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.staticCompositionLocalOf

import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener

val LocalCourseProjectOpener = staticCompositionLocalOf<CourseProjectOpener> {
    // The default throws an IllegalStateException, so any read needs an enclosing
    // CompositionLocalProvider.
    error("CourseProjectOpener is not provided.")
}

val LocalCourseLaunchMethodPresenter = staticCompositionLocalOf<CourseLaunchMethodPresenter> {
    error("CourseLaunchMethodPresenter is not provided.")
}

val LocalCourseOpener = staticCompositionLocalOf<CourseOpener> {
    error("CourseOpener is not provided.")
}
