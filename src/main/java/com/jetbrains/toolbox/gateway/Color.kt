/*
 * Serializable color given as a hex string, with opacity defaulting to 1.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
class Color(val hex: String, val opacity: Float = 1f)
