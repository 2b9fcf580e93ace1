package org.jetbrains.crystal

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal class ScrollableDropdownPlacement(
    private val list: Placeable,
    private val scrollbar: Placeable?,
    private val constraints: Constraints
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(layout: Placeable.PlacementScope) {
        with(layout) {
            list.place(0, 0)
            // The scrollbar is aligned to the right edge and drawn above the list.
            scrollbar?.let {
                // This pins the scrollbar to the right edge. For example, maxWidth 200 and width 8
                // place it at x 192. zIndex 1f draws it over the list.
                it.place(constraints.maxWidth - scrollbar.width, 0, 1f)
            }
        }
    }
}
