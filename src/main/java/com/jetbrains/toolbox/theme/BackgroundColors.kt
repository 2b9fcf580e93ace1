/*
 * Holds six ThemeColor values; kotlinx.serialization encodes and decodes each as a named property.
 */
package com.jetbrains.toolbox.theme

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
