/*
 * Serializable configuration options; every field has a default, so input missing any key still
 * decodes.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both build flags use snake_case keys in serialized form; only enabled can change after
 * construction.
 */
@Serializable
data class ConfigOptions(
    var enabled: Boolean = false,
    val values: Map<String, String> = mapOf(),
    @SerialName("build_for_installed")
    val buildForInstalled: Boolean = false,
    @SerialName("build_for_manually_installed")
    val buildForManuallyInstalled: Boolean = false,
    val config: StringTriple? = null
)
