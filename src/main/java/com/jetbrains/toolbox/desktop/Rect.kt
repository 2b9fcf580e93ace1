/*
 * A screen rectangle stored by its edges; the origin-and-size constructor maps (10,20) with size
 * 100x50 to Rect(10,20,110,70).
 */
package com.jetbrains.toolbox.desktop

import kotlin.math.max

data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
  constructor(origin: Point, size: Size) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)

  val maxX: Int
    get() = max(left, right)

  val maxY: Int
    get() = max(top, bottom)

  val width: Int
    get() = right - left

  val height: Int
    get() = bottom - top

  val size: Size
    get() = Size(width, height)
}
