package com.jetbrains.toolbox.desktop

/**
 * Represents the screen area and its visible part, excluding GUI elements like menu bar or dock.
 *
 * @param screenFrame full screen size
 * @param visibleScreenFrame usable screen size.
 */
data class ScreenFrames(
    val screenFrame: Rect,
    val visibleScreenFrame: Rect,
)
