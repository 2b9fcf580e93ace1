/*
 * Defines the Learn module's colors: the gradient background shared by the Learn and course
 * screens, and card fills for the resting and hovered states.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor as CrystalThemeColor

object LearnPalette {

    /**
     * Six ThemeColor pairs feed the gradient, and the first and third pairs use the same two
     * colors.
     */
    val LearnBackgroundColors: BackgroundColors =
        BackgroundColors(
            ThemeColor(Color("#BCF3DC"), Color("#2A5A46")),
            ThemeColor(Color("#D3CDFF"), Color("#2D265B")),
            ThemeColor(Color("#BCF3DC"), Color("#2A5A46")),
            ThemeColor(Color("#A799FF"), Color("#2D265B")),
            ThemeColor(Color("#90EBC4"), Color("#2B5644")),
            ThemeColor(Color("#DBA4FB"), Color("#673982")),
        )

    /**
     * Both values are white and differ only in alpha, 0.85 against 0.06, so which one applies
     * decides whether a hovered card looks nearly opaque or nearly transparent.
     */
    val CardHover: CrystalThemeColor = CrystalThemeColor(
        CrystalPalette.Grays.white100.copy(alpha = 0.85f),
        CrystalPalette.Grays.white100.copy(alpha = 0.06f),
    )

    /**
     * Resting card color, taken directly from fixed white palette entries instead of alpha copies.
     */
    val Card: CrystalThemeColor = CrystalThemeColor(
        CrystalPalette.Grays.white64,
        CrystalPalette.Grays.white3,
    )
}
