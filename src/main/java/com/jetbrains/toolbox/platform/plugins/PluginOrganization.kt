package com.jetbrains.toolbox.platform.plugins

import kotlinx.serialization.Serializable

/**
 * Organization behind a plugin: `{ name, url, id?, verified? }`.
 */
@Serializable
public data class PluginOrganization(
    val name: String,
    val url: String?,
    private val id: String? = null,
    private val verified: Boolean = false,
)
