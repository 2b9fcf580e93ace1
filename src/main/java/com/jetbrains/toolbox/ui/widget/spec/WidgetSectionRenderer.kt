package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * Draws one registered section of the widget.
 */
interface WidgetSectionRenderer {
  @Composable
  fun WidgetSectionRendererScope.render()
}

/**
 * What a section renderer knows of the section it draws.
 */
interface WidgetSectionRendererScope {
  val sectionId: SectionId
}

/**
 * Draws one onboarding action of the widget, shown while the user has not set the widget up.
 */
interface WidgetOnboardingActionRenderer {
  @Composable
  fun WidgetOnboardingActionScope.render()
}

/**
 * The receiver of an onboarding action's renderer.
 */
interface WidgetOnboardingActionScope
