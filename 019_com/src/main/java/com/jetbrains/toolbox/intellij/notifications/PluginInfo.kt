/*
 * Holds a plugin's identifier and optional display name as a serializable value.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import kotlinx.serialization.Serializable

/**
 * pluginId is encoded through PluginIdSerializer, and pluginName may be null.
 */
@Serializable
data class PluginInfo(
    @Serializable(with = PluginIdSerializer::class)
    private val pluginId: PluginId,
    private val pluginName: String?,
)
