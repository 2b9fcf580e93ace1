/*
 * Renders the screen of a single course. It sets the view title from the course's own title and
 * paints the learning background. It then passes three collaborators to CourseScreen through
 * composition locals: the project opener, the launch method presenter and the course opener.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect

class CourseScreenRenderer(
    private val courseProjectOpener: CourseProjectOpener,
    private val launchMethodPresenter: CourseLaunchMethodPresenter,
    private val courseOpener: CourseOpener
) : UiRenderer<CourseEntity> {

    @Composable
    override fun render(data: CourseEntity) {
        // The title is taken from the course data on each render, so it follows whichever course
        // is shown.
        ViewTitleEffect(ViewTitle(notr(data.courseData.title)))
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        // Unlike the catalog renderer, this also provides LocalCourseOpener. Dropping any of the
        // three providers makes a read of that local inside CourseScreen throw.
        CompositionLocalProvider(
            LocalCourseProjectOpener provides courseProjectOpener,
            LocalCourseLaunchMethodPresenter provides launchMethodPresenter,
            LocalCourseOpener provides courseOpener
        ) {
            CourseScreen(data)
        }
    }

}
