package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.feature.academy.ui.LocalCourseProjectOpener

@Composable
fun rememberCourseOpenState(opener: CourseProjectOpener = LocalCourseProjectOpener.current): CourseOpenState {
    val scope = rememberCoroutineScope()
    // Rebuilt when the opener changes; any work launched in this scope is cancelled when the call
    // leaves the composition.
    return remember(scope, opener) { CourseOpenState(scope, opener) }
}
