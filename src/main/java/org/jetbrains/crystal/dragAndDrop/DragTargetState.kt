/*
 * Holds one drag's geometry, summing start position, accumulated movement and the grab point
 * inside the item.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset

data class DragTargetState(
    private var height: Int = 0,
    private var width: Int = 0,
    private var initialPosition: Offset = Offset.Zero,
    val dragOffset: Offset = Offset.Zero,
    private val innerPointerOffset: Offset = Offset.Zero,
    val dragDirection: DragDirection = DragDirection.None,
) {
    /**
     * Computed at construction and recomputed by copy(): (0,0)+(5,20)+(3,4) gives (8,24).
     */
    val dragPointOffset: Offset = initialPosition + dragOffset + innerPointerOffset
}
