/*
 * Places a popup so that its center sits on the window center, ignoring the anchor bounds and the
 * layout direction.
 */
package compose.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.center
import androidx.compose.ui.window.PopupPositionProvider

internal object DialogPositionProvider : PopupPositionProvider {

    /**
     * Example: a 1080x1920 window and 600x400 content give (540,960) minus (300,200), an offset of
     * (240,760).
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset = windowSize.center - popupContentSize.center
}
