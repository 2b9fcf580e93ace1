/*
 * Holds the fixed padding, gap and icon measurements, in crystal units, used to lay out card
 * content.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import org.jetbrains.crystal.geometry.unit

object CardContentLayoutDefaults {
    /**
     * The padding is asymmetric, 2.75 units horizontally (1.75 + 1) and 4 vertically (1.75 +
     * 2.25).
     */
    val padding = PaddingValues(
        start = 1.75.unit,
        top = 1.75.unit,
        end = 1.unit,
        bottom = 2.25.unit
    )
    val layoutGap = 1.unit
    val iconSize = 4.unit
    /**
     * Half a unit, which is one eighth of the 4-unit iconSize.
     */
    val iconPadding = 0.5.unit
}
