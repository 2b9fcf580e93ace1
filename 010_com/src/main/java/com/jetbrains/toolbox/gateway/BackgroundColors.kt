/*
 * Groups three Color values, start, top and end, into one serializable record.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColors(
    val start: Color,
    val top: Color,
    val end: Color,
)
