/*
 * Serializable plugin metadata: display name, description, owning organization, and optional
 * authors and source link.
 */
package com.jetbrains.toolbox.platform.plugins

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescription(
    val name: String,
    val description: String,
    val organization: PluginOrganization,
    val authors: List<PluginAuthor>?,
    val sourceCodeUrl: String?,
)
