package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * Representation of the plugin for the notification payload
 *
 * @property pluginId Identifier of the plugin
 * @property pluginName Name of the plugin, if known
 */
@Serializable
data class PluginInfo(val pluginId: PluginId, val pluginName: String?)
