/*
 * Tracks a single drag gesture: start records where the pointer went down, drag adds up the
 * movement and updates the direction, and end reports the move through onReorder and then clears
 * everything. Every call does nothing when enabled is false.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class ReorderingContextImpl(
    override val enabled: Boolean,
    private val onReorder: (Int, Int) -> Unit,
): ReorderingContext {
    /**
     * -1 means unset; inside this class only reset writes these, so callers must set both before
     * end for onReorder to fire.
     */
    var fromIndex: Int = -1
    var toIndex: Int = -1
    var dragTargetReorderable: Reorderable? = null

    /**
     * Held in Compose state so that composition reading it, including dragDirection, sees each
     * update.
     */
    var dragTargetState: DragTargetState by mutableStateOf(DragTargetState())
    override val dragDirection: DragDirection get() = dragTargetState.dragDirection

    override fun start(pointerOffset: Offset) {
        if (enabled) {
            dragTargetState = DragTargetState(
                pointerOffset = pointerOffset
            )
        }
    }

    override fun drag(dragAmount: Offset) {
        if (enabled) {
            dragTargetState = dragTargetState.copy(
                dragOffset = dragTargetState.dragOffset + dragAmount,
                dragDirection = when {
                    dragAmount.y > 0f -> DragDirection.Down
                    dragAmount.y < 0f -> DragDirection.Up
                    // Purely horizontal movement keeps the previous direction, and no movement at
                    // all gives None.
                    dragAmount.x != 0f -> dragDirection
                    else -> DragDirection.None
                }
            )
        }
    }

    override fun end() {
        if (enabled) {
            // A drop on its own index, or one without both indices set, reports nothing.
            if (fromIndex > -1 && toIndex > -1 && fromIndex != toIndex) {
                onReorder(fromIndex, toIndex)
            }
            // Runs even when nothing was reported, so the next gesture starts clean.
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
