/*
 * Immutable integer rectangle whose edges are kept ordered, so left never exceeds right and top
 * never exceeds bottom; location, size and the extents are recomputed on each access.
 */
package com.jetbrains.toolbox.desktop

import kotlin.math.max
import kotlin.math.min

/**
 * The constructor is private, so every instance comes from create, which swaps inverted edges.
 */
@ConsistentCopyVisibility
data class Rect private constructor(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
    val location get() = Point(left, top)
    val size get() = Size(width, height)

    /**
     * Both bounds are inclusive, so a point lying on the right or bottom edge counts as inside.
     */
    operator fun contains(point: Point) = with(point) { x in left..right && y in top..bottom }

    companion object {
        /**
         * Example: create(10, 5, 2, 8) yields left 2, top 5, right 10, bottom 8.
         */
        fun create(left: Int, top: Int, right: Int, bottom: Int) = Rect(
            left = min(left, right),
            top = min(top, bottom),
            right = max(left, right),
            bottom = max(top, bottom)
        )

        fun create(origin: Point, size: Size) = create(
            left = origin.x,
            top = origin.y,
            right = origin.x + size.width,
            bottom = origin.y + size.height
        )
    }
}
