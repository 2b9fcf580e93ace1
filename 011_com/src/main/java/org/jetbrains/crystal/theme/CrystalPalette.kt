package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor

object CrystalPalette {

    /**
     * The number suffix is the alpha percentage; for example, White53 is white at 0.53 alpha.
     * Blacks are 0x1D273D, except Black15.
     */
    object Grays {
        val White100: Color = Color(0xFFFFFFFF)
        val White93: Color = White100.copy(alpha = 0.93f)
        val White83: Color = White100.copy(alpha = 0.83f)
        val White53: Color = White100.copy(alpha = 0.53f)
        val White26: Color = White100.copy(alpha = 0.26f)
        val White18: Color = White100.copy(alpha = 0.18f)
        val White7: Color = White100.copy(alpha = 0.07f)

        val Black90: Color = Color(0xFF1D273D).copy(alpha = 0.9f)
        val Black60: Color = Color(0xFF1D273D).copy(alpha = 0.6f)

        val Black28: Color = Color(0xFF1D273D).copy(alpha = 0.28f)
        val Black20: Color = Color(0xFF1D273D).copy(alpha = 0.20f)
        /**
         * Pure black rather than 0x1D273D, used as the dark-theme Hover.
         */
        val Black15: Color = Color(0xFF000000).copy(alpha = 0.15f)
        val Black12: Color = Color(0xFF1D273D).copy(alpha = 0.12f)
        val Black6: Color = Color(0xFF1D273D).copy(alpha = 0.06f)
    }


    /**
     * ThemeColor takes the light value first, then dark, matching the .light/.dark reads in Blues
     * and Statuses.
     */
    object General {
        val WindowBackground = ThemeColor(Color(0xFFF0F0F0), Color(0xFF262930))
        val IslandBackground = ThemeColor(Grays.White100, Color(0xFF1D1F25))
        val PopupBackground = ThemeColor(Grays.White100, Color(0xFF121314).copy(alpha = 0.95f))
        val NotificationBackground = ThemeColor(Grays.White100, Color(0xFF121314).copy(alpha = 0.6f))

        val PrimaryText = ThemeColor(Grays.Black90, Grays.White93)
        val SecondaryText = ThemeColor(Grays.Black60, Grays.White53)
        val TertiaryText = ThemeColor(Grays.Black28, Grays.White26)
        val SearchTextSelection = ThemeColor(Color(0xFFFFB800).copy(alpha = 0.4f))

        val Border = ThemeColor(Grays.Black20, Grays.White26)
        val PopupBorder = ThemeColor(Grays.White100, Grays.White7)
        val Delimiter = ThemeColor(Grays.Black12, Grays.White18)
        val PopupDelimiter = ThemeColor(Grays.Black20, Grays.White18)

        /**
         * Darkens in both themes; the dark side uses Black15, unlike DropdownHover's White7.
         */
        val Hover = ThemeColor(Grays.Black6, Grays.Black15)

        val DropdownHover = ThemeColor(Grays.Black6, Grays.White7)
    }

    object Blues {
        val PrimaryAccent = ThemeColor(Color(0xFF4682FA), Color(0xFF167DFF))
        /**
         * The accent at 0.9 alpha, so the hover shade depends on what lies beneath it.
         */
        val PrimaryAccentHover = ThemeColor(PrimaryAccent.light.copy(alpha = 0.9f), PrimaryAccent.dark.copy(alpha = 0.9f))

        val SecondaryAccent = ThemeColor(Color(0xFF315FBD), Color(0xFF4CA6FF))
        val SecondaryAccentHover = ThemeColor(Color(0xFF5C89E5), Color(0xFF78BCFF))
    }

    object Statuses {
        val Green = ThemeColor(Color(0xFF0EAB36), Color(0xFF78BE5E))
        /**
         * The "20" variants are the status color at 0.20 alpha per theme, so they follow any
         * change to the base color.
         */
        val Green20 = ThemeColor(Green.light.copy(alpha = 0.20f), Green.dark.copy(alpha = 0.20f))

        val Red = ThemeColor(Color(0xFFE55765), Color(0xFFD14A6A))
        val Red20 = ThemeColor(Red.light.copy(alpha = 0.20f), Red.dark.copy(alpha = 0.20f))

        val Purple = ThemeColor(Color(0xFF834DF0), Color(0xFFB99BF8))
        val Purple20 = ThemeColor(Purple.light.copy(alpha = 0.20f), Purple.dark.copy(alpha = 0.20f))

        val Yellow = ThemeColor(Color(0xFFFFAF0F), Color(0xFFDDAA34))

        val Pink = ThemeColor(Color(0xFFEA368A))
    }
}
