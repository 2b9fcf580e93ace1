package com.jetbrains.toolbox.ui.navigation

/**
 * Describes how a registered target participates in grid-based arrow-key navigation.
 */
data class NavigationLayout(
    val key: Any,
    val columns: Int,
)
