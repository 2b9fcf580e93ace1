/*
 * Holds serializable descriptive metadata (name, description, vendor and url) plus background and
 * light and dark island colors, which fall back to the defaults shown when omitted during
 * decoding.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val readableName: String,
    val description: String,
    val vendor: String,
    val url: String,
    val backgroundColors: BackgroundColors = unknownBackgroundColors,
    val islandLightColor: Color = Color("#ffffff", 0.6f),
    val islandDarkColor: Color = Color("#1c1a20", 0.6f)
)
