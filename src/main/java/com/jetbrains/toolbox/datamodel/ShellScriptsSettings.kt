/*
 * Serializable settings pairing an enabled flag with an optional location string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional during kotlinx deserialization: disabled, no location.
 */
@Serializable
data class ShellScriptsSettings(var enabled: Boolean = false,
                                var location: String? = null)
