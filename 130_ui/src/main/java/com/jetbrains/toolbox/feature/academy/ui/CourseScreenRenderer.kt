/*
 * Renders a single course screen. It sets the view title from the course's title and applies the
 * Learn gradient background, then draws the course content from the same entity.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect

internal class CourseScreenRenderer : UiRenderer<CourseEntity> {
    @Composable
    override fun render(data: CourseEntity) {
        ViewTitleEffect(ViewTitle(data.courseData.title.notr()))
        // Uses the same Learn background colors as the catalog screen, so moving from the catalog
        // into a course keeps the gradient unchanged.
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        CourseScreen(data)
    }
}
