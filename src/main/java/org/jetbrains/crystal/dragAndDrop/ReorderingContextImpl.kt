/*
 * Tracks one drag gesture: start() records the grab point, drag() accumulates movement and
 * direction, and end() reports the move through onReorder, then clears everything. When enabled is
 * false, all three calls do nothing. fromIndex, toIndex and dragTargetReorderable are only read
 * and cleared here.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class ReorderingContextImpl(
    override val enabled: Boolean,
    private val onReorder: (Int, Int) -> Unit
) : ReorderingContext {
    var fromIndex = -1
    var toIndex = -1
    var dragTargetReorderable: Reorderable? = null

    /**
     * Compose state, so readers recompose whenever a gesture step replaces it.
     */
    var dragTargetState by mutableStateOf(DragTargetState())

    override val dragDirection
        get() = dragTargetState.dragDirection

    override fun start(offset: Offset) {
        if (enabled) {
            dragTargetState = DragTargetState(innerPointerOffset = offset)
        }
    }

    override fun drag(offset: Offset) {
        if (enabled) {
            // Deltas add up: (0,5) then (0,-2) give a dragOffset of (0,3).
            val dragOffset = dragTargetState.dragOffset + offset
            // Vertical movement decides the direction; purely horizontal movement keeps the previous one
            val dragDirection = when {
                offset.y > 0F -> DragDirection.Down
                offset.y < 0F -> DragDirection.Up
                offset.x != 0F -> dragTargetState.dragDirection
                else -> DragDirection.None
            }
            dragTargetState = dragTargetState.copy(dragOffset = dragOffset, dragDirection = dragDirection)
        }
    }

    override fun end() {
        if (enabled) {
            // A value of -1 means unset; an unset index or a drop on the starting index reports
            // nothing, but reset still runs.
            if (fromIndex > -1 && toIndex > -1 && fromIndex != toIndex) {
                onReorder(fromIndex, toIndex)
            }
            reset()
        }
    }

    private fun reset() {
        fromIndex = -1
        toIndex = -1
        dragTargetReorderable = null
        dragTargetState = DragTargetState()
    }
}
