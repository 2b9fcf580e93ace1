/*
 * Serializable record describing one installed plugin, where the version and eTag may be null.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * The constructor and url are private, so code outside this class gets instances by deserializing.
 */
@Serializable
data class EnterpriseInstalledPlugin private constructor(
    private val url: String,
    val pluginId: PluginId,
    val unpackedPluginFolderName: String,
    val version: BuildNumber?,
    val eTag: String?
)
