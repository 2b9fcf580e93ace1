/*
 * Serializable plugin entry with a required id and a name that may be null.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class PluginDefinition(
    val id: String,
    val name: String?,
)
