/*
 * Serializable pair of version strings, where to may be omitted and defaults to null.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class CompatibleVersionRange(
    val from: String,
    val to: String? = null
)
