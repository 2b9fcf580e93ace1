package org.jetbrains.crystal.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

interface ScrollableContext {
    val size: Size
    val positionInWindow: Offset

    /**
     * E.g. window point (100, 50) with origin (40, 10) gives (60, 40).
     */
    fun positionInScrollable(position: Offset): Offset = position - positionInWindow

    /**
     * Scroll by [delta] and return amount of content scrolled.
     */
    suspend fun scrollBy(delta: Float): Float
}
