/*
 * Defines the kit's fixed color palette as nested singleton objects: Grays holds plain Compose
 * colors, while General, Blues, Statuses, Texts, Buttons and Notifications hold ThemeColor values
 * that pair a light-theme color with a dark-theme color. Many entries are aliases that point at
 * the same ThemeColor instance as another entry, and derived entries build tinted variants by
 * replacing the alpha of another entry's light and dark colors. Each object initializes its
 * properties in declaration order on first access, so a property can read only those declared
 * above it in the same object, while reading another object's property starts that object's
 * initialization.
 */
package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor

object CrystalPalette {

    /**
     * The number suffix is the alpha percentage; for example, white53 is white at 0.53 alpha.
     * Blacks are 0x1D273D, except black15.
     */
    object Grays {
        /**
         * Color.copy(alpha = ...) replaces the alpha rather than multiplying it, so every whiteN
         * below has exactly N/100 alpha; for example, white53.alpha is 0.53.
         */
        val white100: Color = Color(0xFFFFFFFF)
        val white93: Color = white100.copy(alpha = 0.93f)
        val white83: Color = white100.copy(alpha = 0.83f)
        val white53: Color = white100.copy(alpha = 0.53f)
        val white26: Color = white100.copy(alpha = 0.26f)
        val white18: Color = white100.copy(alpha = 0.18f)
        val white7: Color = white100.copy(alpha = 0.07f)
        val white40: Color = white100.copy(alpha = 0.40f)
        val white20: Color = white100.copy(alpha = 0.20f)
        val white12: Color = white100.copy(alpha = 0.12f)
        val white64: Color = white100.copy(alpha = 0.64f)
        val white3: Color = white100.copy(alpha = 0.03f)

        /**
         * black90 builds its color directly instead of copying black100 because black100 is
         * declared below it and is not yet usable at this point of initialization.
         */
        val black90: Color = Color(0xFF1D273D).copy(alpha = 0.9f)
        val black100: Color = Color(0xFF1D273D)
        val black60: Color = black100.copy(alpha = 0.6f)
        val black40: Color = black100.copy(alpha = 0.4f)

        val black28: Color = black100.copy(alpha = 0.28f)
        val black20: Color = black100.copy(alpha = 0.20f)
        /**
         * Pure black rather than 0x1D273D, used as the dark-theme hover.
         */
        val black15: Color = Color(0xFF000000).copy(alpha = 0.15f)
        val black12: Color = black100.copy(alpha = 0.12f)
        val black6: Color = black100.copy(alpha = 0.06f)
    }


    object General {
        /**
         * The two-argument ThemeColor takes the light-theme color first and the dark-theme color
         * second, as the Grays choices here and the hover comment below bear out.
         */
        val windowBackground = ThemeColor(Color(0xFFF0F0F0), Color(0xFF262930))
        val islandBackground = ThemeColor(Grays.white100, Color(0xFF1D1F25))
        val popupBackground = ThemeColor(Grays.white100, Color(0xFF121314).copy(alpha = 0.95f))
        val notificationBackground = ThemeColor(Grays.white100, Color(0xFF121314).copy(alpha = 0.6f))

        val primaryText = ThemeColor(Grays.black90, Grays.white93)
        val secondaryText = ThemeColor(Grays.black60, Grays.white53)
        val tertiaryText = ThemeColor(Grays.black28, Grays.white26)
        val searchTextSelection = ThemeColor(Color(0xFFFFB800).copy(alpha = 0.4f))

        val border = ThemeColor(Grays.black20, Grays.white26)
        val popupBorder = ThemeColor(Grays.white100, Grays.white7)
        val delimiter = ThemeColor(Grays.black12, Grays.white18)
        val popupDelimiter = ThemeColor(Grays.black20, Grays.white18)

        /**
         * Darkens in both themes; the dark side uses black15, unlike dropdownHover's white7.
         */
        val hover = ThemeColor(Grays.black6, Grays.black15)

        val dropdownHover = ThemeColor(Grays.black6, Grays.white7)

        /**
         * This alias shares the same ThemeColor instance as dropdownHover, so changing
         * dropdownHover also changes secondaryHover; give the alias its own ThemeColor to make the
         * two differ.
         */
        val secondaryHover = dropdownHover

        /** Icons take the colors of the text they stand beside. */
        val primaryIcon = primaryText
        val secondaryIcon = secondaryText
        val tertiaryIcon = tertiaryText

        val primaryBorder = border
        val secondaryBorder = delimiter
        val separator = delimiter

        /**
         * Background roles map onto the two base surfaces: the primary and card backgrounds use
         * the island color, while the secondary background and background1 use the window color.
         */
        val primaryBackground = islandBackground
        val secondaryBackground = windowBackground
        val background1 = windowBackground
        val cardBackground = islandBackground
        val secondaryIslandBackground = ThemeColor(Color(0xFFF7F8FA), Color(0xFF2B2D30))

        val warningAccentTextColor = ThemeColor(Color(0xFFB57A00), Color(0xFFDDAA34))
    }

    object Blues {
        val primaryAccent = ThemeColor(Color(0xFF4682FA), Color(0xFF167DFF))
        /**
         * The hover color is the primary accent at 0.9 alpha in each theme. It reads
         * primaryAccent.light and primaryAccent.dark, so primaryAccent must stay declared above
         * it.
         */
        val primaryAccentHover = ThemeColor(primaryAccent.light.copy(alpha = 0.9f), primaryAccent.dark.copy(alpha = 0.9f))

        val secondaryAccent = ThemeColor(Color(0xFF315FBD), Color(0xFF4CA6FF))
        val secondaryAccentHover = ThemeColor(Color(0xFF5C89E5), Color(0xFF78BCFF))
    }

    object Statuses {
        val green = ThemeColor(Color(0xFF0EAB36), Color(0xFF78BE5E))
        /**
         * green20, red20 and purple20 are reused below as greenBackground, redBackground and
         * purpleBackground, so changing their alpha changes those backgrounds too.
         */
        val green20 = ThemeColor(green.light.copy(alpha = 0.20f), green.dark.copy(alpha = 0.20f))

        val red = ThemeColor(Color(0xFFE55765), Color(0xFFD14A6A))
        val red20 = ThemeColor(red.light.copy(alpha = 0.20f), red.dark.copy(alpha = 0.20f))

        val purple = ThemeColor(Color(0xFF834DF0), Color(0xFFB99BF8))
        val purple20 = ThemeColor(purple.light.copy(alpha = 0.20f), purple.dark.copy(alpha = 0.20f))

        val yellow = ThemeColor(Color(0xFFFFAF0F), Color(0xFFDDAA34))

        val pink = ThemeColor(Color(0xFFEA368A))

        val orange = ThemeColor(Color(0xFFF08C1A), Color(0xFFE08855))
        val darkYellow = ThemeColor(Color(0xFFC29200), Color(0xFFB38A2D))

        /** Text in a status color: the status color itself, a darker one for yellow on light. */
        val greenText = green
        val redText = red
        val purpleText = purple
        val orangeText = orange
        val yellowText = General.warningAccentTextColor

        /** Backgrounds are the status color at 0.20 alpha, the subtle ones at 0.10. */
        val greenBackground = green20
        val redBackground = red20
        val purpleBackground = purple20
        val yellowBackground = ThemeColor(yellow.light.copy(alpha = 0.20f), yellow.dark.copy(alpha = 0.20f))
        val orangeBackground = ThemeColor(orange.light.copy(alpha = 0.20f), orange.dark.copy(alpha = 0.20f))
        val darkYellowBackground = ThemeColor(darkYellow.light.copy(alpha = 0.20f), darkYellow.dark.copy(alpha = 0.20f))
        val greenSubtleBackground = ThemeColor(green.light.copy(alpha = 0.10f), green.dark.copy(alpha = 0.10f))
        val redSubtleBackground = ThemeColor(red.light.copy(alpha = 0.10f), red.dark.copy(alpha = 0.10f))
        val yellowSubtleBackground = ThemeColor(yellow.light.copy(alpha = 0.10f), yellow.dark.copy(alpha = 0.10f))
    }

    object Texts {
        val normal = General.primaryText
        val accent = Blues.primaryAccent
    }

    object Buttons {
        object Secondary {
            val background = ThemeColor(Grays.black6, Grays.white7)
            val foreground = General.primaryText
        }
    }

    object Notifications {
        val base = General.notificationBackground
        /**
         * The dark-theme shadow uses pure Color.Black at 0.5 alpha rather than the 0x1D273D blacks
         * from Grays.
         */
        val shadow = ThemeColor(Grays.black12, Color.Black.copy(alpha = 0.5f))
        val default = Blues.primaryAccent
        /**
         * defaultTint is the primary accent at 0.20 alpha in each theme, the same alpha the status
         * backgrounds in Statuses use.
         */
        val defaultTint = ThemeColor(Blues.primaryAccent.light.copy(alpha = 0.20f), Blues.primaryAccent.dark.copy(alpha = 0.20f))
    }
}
