package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.serialization.Serializable

/**
 * Serializable data class for the setting message
 */
@Serializable
data class ProxySettings(
    val config: PluginDescriptor
) : ProtocolMessage()
