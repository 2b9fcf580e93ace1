/*
 * Holds local and manual application-channel pairs plus installed channel ids; each list defaults
 * to empty, so omitted fields decode as empty lists.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = emptyList(),
    val manual: List<ApplicationIdAndChannel> = emptyList(),
    val installed: List<ChannelId> = emptyList()
)
