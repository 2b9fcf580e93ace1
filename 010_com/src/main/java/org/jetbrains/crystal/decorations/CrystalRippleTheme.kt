package org.jetbrains.crystal.decorations

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object CrystalRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = RippleTheme.defaultRippleColor(
        contentColor = LocalContentColor.current,
        lightTheme = MaterialTheme.colors.isLight
    )

    @Composable
    override fun rippleAlpha(): RippleAlpha = when {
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
}
