package com.jetbrains.toolbox.desktop

/**
 * A point on the screen, in pixels.
 */
data class Point(val x: Int, val y: Int)

/**
 * A size on the screen, in pixels.
 */
data class Size(val width: Int, val height: Int)
