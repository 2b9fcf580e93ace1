package com.jetbrains.toolbox.ui.navigation

/**
 * A keyboard direction in a 2D navigation grid.
 */
enum class NavigationDirection {
    Up,
    Down,
    Left,
    Right,
    PageUp,
    PageDown,
    Home,
    End,
}
