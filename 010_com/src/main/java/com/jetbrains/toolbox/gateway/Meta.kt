package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/**
 * Color fields have defaults, so serialized input may omit them and these colors apply.
 */
@Serializable
data class Meta(
    val readableName: String,
    val description: String,
    val vendor: String,
    val url: String,
    val backgroundColors: BackgroundColors = BackgroundColors(
        Color("#FD533B", 0.6f),
        Color("#B81FE3", 0.6f),
        Color("#F3276E", 0.5f)
    ),
    val islandLightColor: Color = Color("#ffffff", 0.6f),
    val islandDarkColor: Color = Color("#1c1a20", 0.6f)
)
