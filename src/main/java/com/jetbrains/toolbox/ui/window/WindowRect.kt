package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

/**
 * A window's position and size, as WindowState and DialogState hold them; destructures to (position, size).
 */
data class WindowRect(val position: WindowPosition, val size: DpSize)

/**
 * Height, in pixels, of the custom title bar of a new window (the wide window's header height).
 */
val APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT: Float = com.jetbrains.toolbox.ui.APP_FULL_WIDE_WINDOW_HEADER_HEIGHT.value
