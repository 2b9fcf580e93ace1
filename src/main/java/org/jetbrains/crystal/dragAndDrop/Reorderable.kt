/*
 * Pairs a placed child with its position and decides whether a drag point counts as landing on it,
 * while lifting the dragged child above its siblings.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

class Reorderable(val position: IntOffset, val placeable: Placeable) {
    val zIndex = if (placeable.isDragged) 1f else 0f
    fun containsDragPoint(offset: Offset): Boolean {
        // The dragged child and non-reorderable children are never targets, so the result is false
        // for them.
        if (placeable.isReorderable() && !placeable.isDragged) {
            val dragPoint = offset.toIntOffset()
            val blindZoneSize = placeable.blindZoneSize
            val blindZone = IntOffset(blindZoneSize, blindZoneSize)
            // Example: position (0,0), size 100x50, blindZoneSize 10 gives start (10,10) and end
            // (100,50).
            val reorderableStart = position + blindZone
            val reorderableEnd = IntOffset(
                reorderableStart.x + placeable.width,
                reorderableStart.y + placeable.height
            ) - blindZone
            // All four bounds are inclusive, so a point exactly on an edge matches.
            return dragPoint.x >= reorderableStart.x
                    && dragPoint.y >= reorderableStart.y
                    && dragPoint.x <= reorderableEnd.x
                    && dragPoint.y <= reorderableEnd.y
        }
        return false
    }
}
