/*
 * Holds whether a reorderable target is dragged and whether it has focus.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.unit.Density

internal data class ReorderableTargetStateImpl(
    override val isDragged: Boolean,
    override val hasFocus: Boolean,
): ReorderableTargetState {
    /**
     * Discards the incoming parent data and returns this state itself.
     */
    override fun Density.modifyParentData(parentData: Any?): ReorderableTargetStateImpl {
        return this@ReorderableTargetStateImpl
    }
}
