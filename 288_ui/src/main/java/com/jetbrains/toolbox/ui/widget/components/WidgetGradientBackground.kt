/*
 * Supplies a Background whose render draws RenderWidgetGradientSpots into the given modifier and
 * whose window color comes from the theme palette.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jetbrains.toolbox.ui.components.Background

import org.jetbrains.crystal.theme.CrystalPalette

class WidgetGradientBackground : Background {
    @Composable
    override fun render(modifier: Modifier) {
        RenderWidgetGradientSpots(modifier)
    }

    /**
     * Returns the palette's current window background color, and can only be called from
     * composable code.
     */
    @Composable
    override fun windowBackground(): Color = CrystalPalette.General.windowBackground.current
}
