/*
 * Serializable record of a plugin's name, version and path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescriptor(
    val name: String,
    val version: String,
    val path: String
)
