/*
 * Serializable set of start, top and end colors for a background.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColors(
    val start: Color,
    val top: Color,
    val end: Color,
)
