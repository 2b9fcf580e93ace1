/*
 * Serializable pair of a URL and a plugin ID, keyed by their property names.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class PluginInstallDataV1(
    val url: String,
    val pluginId: String
)
