package com.jetbrains.toolbox.desktop

/**
 * A point on the screen, in pixels.
 */
data class Point(val x: Int, val y: Int) {
  companion object {
    /** The origin; callers use it for "no known location". */
    val zero = Point(0, 0)
  }
}

/**
 * A size on the screen, in pixels.
 */
data class Size(val width: Int, val height: Int)
