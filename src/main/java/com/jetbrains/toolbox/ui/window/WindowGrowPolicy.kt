package com.jetbrains.toolbox.ui.window

/**
 * How a window's size follows its content: the window grows (and shrinks) along the directions
 * set here, from the anchor its [WindowInfo] names.
 */
enum class WindowGrowPolicy(val growsHorizontal: Boolean, val growsVertical: Boolean) {
  Vertical(growsHorizontal = false, growsVertical = true),
}
