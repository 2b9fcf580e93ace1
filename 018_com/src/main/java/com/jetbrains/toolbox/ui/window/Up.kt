/*
 * A grow policy that resizes only vertically and shifts the window so that its bottom edge stays
 * in place.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

object Up : WindowGrowPolicy {
    override val isHorizontal: Boolean = false
    override val isVertical: Boolean = true

    /**
     * Growing from 400dp to 500dp tall gives an offset of (0, -100dp).
     */
    override fun calcOffset(prevSize: DpSize, newSize: DpSize): DpOffset =
        DpOffset(0.dp, prevSize.height - newSize.height)
}
