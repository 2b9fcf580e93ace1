package com.jetbrains.toolbox.ui.window

/**
 * A window's bounds on the desktop in pixels: its top-left corner and its size.
 */
data class WindowRegion(val x: Int, val y: Int, val width: Int, val height: Int)
