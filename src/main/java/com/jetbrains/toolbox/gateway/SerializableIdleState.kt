package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.serialization.Serializable

/**
 * [Channel] with its [InstalledTool], serializable so it can be persisted as installed channel.
 */
@Serializable
data class SerializableIdleState(val channel: Channel, val tool: InstalledTool)
