/*
 * Serializable scripts settings: a flag, on by default, and an optional location.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsSettings(
    val enabled: Boolean = true,
    val location: String? = null
)
