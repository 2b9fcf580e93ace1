/*
 * Adapts a Compose ScrollState to ScrollableContext, with size and window position held as mutable
 * fields that callers keep current.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class ScrollableContextImpl(
    override var size: Size,
    override var positionInWindow: Offset,
    private val scrollState: ScrollState
) : ScrollableContext {
    override suspend fun scrollBy(delta: Float): Float {
        // While another scroll is running, reports nothing scrolled rather than starting a
        // competing scroll.
        if (scrollState.isScrollInProgress) {
            return 0f
        }
        return scrollState.scrollBy(delta)
    }
}
