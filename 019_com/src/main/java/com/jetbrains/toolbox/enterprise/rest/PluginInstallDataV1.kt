package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import kotlinx.serialization.Serializable

/**
 * @property url plugin download url
 * @property pluginId id of the plugin
 * @property version optional plugin version
 */
@Serializable
data class PluginInstallDataV1(
    val url: String,
    @Serializable(with = PluginIdSerializer::class)
    val pluginId: PluginId,
    @Serializable(with = BuildNumberSerializer::class)
    val version: BuildNumber? = null
)
