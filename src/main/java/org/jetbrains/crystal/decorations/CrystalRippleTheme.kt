package org.jetbrains.crystal.decorations

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RippleConfiguration
import androidx.compose.material.RippleDefaults
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Material's ripple alphas for light content on a light theme, dark content on a light theme, and
// a dark theme.
private val LightThemeHighContrastRippleAlpha = RippleAlpha(pressedAlpha = 0.24f, focusedAlpha = 0.24f, draggedAlpha = 0.16f, hoveredAlpha = 0.08f)
private val LightThemeLowContrastRippleAlpha = RippleAlpha(pressedAlpha = 0.12f, focusedAlpha = 0.12f, draggedAlpha = 0.08f, hoveredAlpha = 0.04f)
private val DarkThemeRippleAlpha = RippleAlpha(pressedAlpha = 0.10f, focusedAlpha = 0.12f, draggedAlpha = 0.08f, hoveredAlpha = 0.04f)

/**
 * The kit's ripple: the content colour, with alphas by theme and content luminance. The ripple
 * reads it through `LocalRippleConfiguration provides CrystalRippleTheme.configuration()` (the
 * older RippleTheme interface is no longer read by Compose's ripple).
 */
object CrystalRippleTheme {
    @Composable
    fun defaultColor(): Color = RippleDefaults.rippleColor(
        contentColor = LocalContentColor.current,
        lightTheme = MaterialTheme.colors.isLight
    )

    @Composable
    fun rippleAlpha(): RippleAlpha = when {
        // Light theme picks the alpha by content luminance: above 0.5 uses the high-contrast set,
        // otherwise the low-contrast set. Dark theme always uses one set.
        MaterialTheme.colors.isLight -> LocalContentColor.current.luminance().let {
            when {
                it > 0.5 -> LightThemeHighContrastRippleAlpha
                else -> LightThemeLowContrastRippleAlpha
            }
        }
        else -> DarkThemeRippleAlpha
    }

    @Composable
    fun configuration(): RippleConfiguration = RippleConfiguration(defaultColor(), rippleAlpha())
}
