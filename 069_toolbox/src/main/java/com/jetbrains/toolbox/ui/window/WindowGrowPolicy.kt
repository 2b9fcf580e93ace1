package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize

/**
 * Policy for growing the window size.
 */
interface WindowGrowPolicy {

    /** Grow policy can be horizontal */
    val isHorizontal: Boolean
    /** Grow policy can be vertical */
    val isVertical: Boolean

    /**
     * Calculates resulting new [DpRect] bounds of window from current ones [currentBounds] with new size [size].
     */
    fun newBounds(currentBounds: DpRect, size: DpSize): DpRect
}
