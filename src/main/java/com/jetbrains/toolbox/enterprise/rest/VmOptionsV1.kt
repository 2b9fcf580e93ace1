package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * Settings applied to a specific IDE.
 * Current format does not allow specifying which options to remove.
 * Example:
 * ```
 * {
 *   "vmOptionsToAdd": ["-Xmx4g"]
 * }
 * ```
 */
@Serializable
data class VmOptionsV1(
    val vmOptionsToAdd: List<String> = emptyList(),
)
