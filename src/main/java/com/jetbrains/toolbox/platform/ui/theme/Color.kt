/*
 * Serializable color given as a hex string, fully opaque unless an opacity is passed.
 */
package com.jetbrains.toolbox.platform.ui.theme

import kotlinx.serialization.Serializable

@Serializable
class Color(
    val hex: String,
    val opacity: Float = 1.0F
)
