/*
 * Describes one laid-out reorderable item at its position and decides whether a drag point lands
 * on it; an item that is being dragged is drawn above the others and never counts as a drop
 * target.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

internal class Reorderable(
    val position: IntOffset,
    val placeable: Placeable,
) {
    /**
     * A dragged item gets 1 so it draws over its siblings at 0.
     */
    val zIndex: Float = if (placeable.isDragged) 1f else 0f

    fun containsDragPoint(dragPointOffset: Offset): Boolean {
        // Items that cannot be reordered, or the item being dragged, never match.
        if (!placeable.isReorderable || placeable.isDragged) {
            return false
        }

        val dragPoint = dragPointOffset.toIntOffset()
        val blindZoneSize = placeable.blindZoneSize

        val blindZone = IntOffset(
            x = blindZoneSize,
            y = blindZoneSize
        )

        // The start corner moves in by the blind zone, but the end corner does not: at position
        // (0,0) with size 100×40 and a blind zone of 10, the point must have x in 10..100 and y in
        // 10..40.
        val startPoint = position + blindZone
        val endPoint = startPoint + IntOffset(
            x = placeable.width,
            y = placeable.height
        ) - blindZone

        return (dragPoint.x >= startPoint.x
                && dragPoint.y >= startPoint.y
                && dragPoint.x <= endPoint.x
                && dragPoint.y <= endPoint.y)
    }
}
