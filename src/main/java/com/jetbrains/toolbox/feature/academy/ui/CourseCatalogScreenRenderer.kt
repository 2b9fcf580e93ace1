/*
 * Renders the course catalog screen. It first paints the learning background, then passes the
 * injected project opener and launch method presenter down to the catalog composables through
 * composition locals.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect

class CourseCatalogScreenRenderer(
    private val courseOpener: CourseProjectOpener,
    private val launchMethodPresenter: CourseLaunchMethodPresenter
) : UiRenderer<CourseCatalogScreen> {

    @Composable
    override fun render(data: CourseCatalogScreen) {
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        // Both providers must wrap courseCatalogScreen, because a read of either local outside a
        // provider throws. LocalCourseOpener is not provided on this screen.
        CompositionLocalProvider(
            LocalCourseProjectOpener provides courseOpener,
            LocalCourseLaunchMethodPresenter provides launchMethodPresenter
        ) {
            courseCatalogScreen()
        }
    }

}
