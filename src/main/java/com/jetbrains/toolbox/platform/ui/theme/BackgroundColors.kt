/*
 * Groups six ThemeColor background regions; as a serializable data class, equality compares all
 * six fields.
 */
package com.jetbrains.toolbox.platform.ui.theme

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor
)
