/*
 * Pairs a hex string with an opacity that defaults to 1f when omitted.
 */
package com.jetbrains.toolbox.theme

import kotlinx.serialization.Serializable

@Serializable
class Color(
    val hex: String,
    val opacity: Float = 1f
)
