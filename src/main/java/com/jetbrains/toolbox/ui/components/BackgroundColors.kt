/*
 * Holds six theme colors, one for each background region, and offers two preset sets built by
 * converting the colors from the platform and gateway modules.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.gateway.newUnknownBackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import org.jetbrains.crystal.ThemeColor

data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor,
) {
    companion object {
        /**
         * Both presets are computed once, when the class initializes.
         */
        val oldDefaults: BackgroundColors = unknownBackgroundColors.fromPluginColors()

        val newDefaults: BackgroundColors = newUnknownBackgroundColors.fromPluginColors()
    }
}
