/*
 * Runs course-project openings in a coroutine while exposing a Compose-observable flag that is
 * true during each run; rememberCourseOpenState builds one instance per composition from the
 * supplied or ambient opener.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.feature.academy.ui.LocalCourseProjectOpener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens course projects in [scope]; [isOpening] is true while an opening runs. */
class CourseOpenState(private val scope: CoroutineScope, private val opener: CourseProjectOpener) {
    /**
     * Compose snapshot state, so composables reading it recompose when an opening starts or ends.
     */
    var isOpening: Boolean by mutableStateOf(false)
        private set

    fun openCourse(projectData: CourseProjectData) {
        scope.launch {
            isOpening = true
            try {
                opener.openCourseProject(projectData)
            } finally {
                isOpening = false
            }
        }
    }
}

@Composable
fun rememberCourseOpenState(opener: CourseProjectOpener = LocalCourseProjectOpener.current): CourseOpenState {
    val scope = rememberCoroutineScope()
    // Keyed on both arguments: a change to either builds a fresh instance with isOpening false.
    return remember(scope, opener) { CourseOpenState(scope, opener) }
}
