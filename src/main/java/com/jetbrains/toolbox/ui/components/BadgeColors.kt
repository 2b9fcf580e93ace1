/*
 * Groups badge colors into content and background sets, mixing shared palette entries with fixed
 * colors.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

object BadgeColors {
    object Content {
        val white = ThemeColor(
            CrystalPalette.Grays.white100
        )
        val gray = CrystalPalette.General.secondaryText

        /**
         * The green pairs mirror each other: content goes dark then light, while background goes
         * light then dark, so contrast holds in either variant.
         */
        val green = ThemeColor(
            Color(0xFF1E6B33),
            Color(0xFFD4FAD7),
        )
    }

    object Background {
        val pink = CrystalPalette.Statuses.pink
        val gray = CrystalPalette.General.secondaryBackground
        val green = ThemeColor(
            Color(0xFFC5E5CC),
            Color(0xFF436946),
        )
    }
}
