package com.jetbrains.toolbox.desktop

/**
 * Tray area coordinates
 */
enum class WindowsShowPoint {
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /**
     * Converts a symbolic point to an on-screen point.
     */
    fun getOnScreen(screenFrames: ScreenFrames): Point {
        val visible = screenFrames.visibleScreenFrame

        return when (this) {
            // Right and bottom are reduced by 1 and left and top are not, so every point lands on
            // the last pixel inside the visible frame.
            TOP_RIGHT -> Point(x = visible.right - 1, y = visible.top)
            BOTTOM_LEFT -> Point(x = visible.left, y = visible.bottom - 1)
            BOTTOM_RIGHT -> Point(x = visible.right - 1, y = visible.bottom - 1)
        }
    }
}
