package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.height

/**
 * Grow policy for window. Moves the top edge of the window to fit the new content height.
 */
object Up : WindowGrowPolicy {
    override val isHorizontal: Boolean = false
    override val isVertical: Boolean = true

    override fun newBounds(currentBounds: DpRect, size: DpSize): DpRect {
        // Bottom stays fixed. With top 100, bottom 300 and content height 250, the top becomes 50.
        val newTop = currentBounds.top - (size.height - currentBounds.height)
        return currentBounds.copy(top = newTop).round()
    }
}
