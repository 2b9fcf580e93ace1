/*
 * Renders the academy welcome screen as a UI render module. It draws a gradient background in the
 * Learn colours, then hands the injected course opener and launch-method presenter to the
 * LearnRoot tree through composition locals.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

/**
 * Both services are held for the renderer's lifetime and given unchanged to each recomposition of
 * render.
 */
class WelcomeScreenRenderer(
	private val courseOpener: CourseProjectOpener,
	private val launchMethodPresenter: CourseLaunchMethodPresenter,
) : UiRenderModule {
  @Composable
  override fun render(vararg data: Any) {
    DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)

    // LearnRoot and everything below it read the opener and presenter from these composition
    // locals rather than from parameters.
    CompositionLocalProvider(LocalCourseProjectOpener provides courseOpener,
                             LocalCourseLaunchMethodPresenter provides launchMethodPresenter) {
      LearnRoot()
    }
  }
}
