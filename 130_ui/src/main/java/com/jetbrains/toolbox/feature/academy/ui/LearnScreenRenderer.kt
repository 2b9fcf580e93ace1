/*
 * Renders the Learn module by applying the shared Learn gradient background and then drawing the
 * course catalog.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

/**
 * Renderer for the Learn module in Toolbox App.
 */
internal class LearnScreenRenderer : UiRenderModule {
    @Composable
    override fun render(vararg data: Any?) {
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        CourseCatalogScreen()
    }
}
