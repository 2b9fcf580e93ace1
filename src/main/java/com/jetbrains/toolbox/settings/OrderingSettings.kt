/*
 * Serializable ordered list of installed channel IDs, empty by default.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class OrderingSettings(
    val installed: List<ChannelId> = emptyList()
)
