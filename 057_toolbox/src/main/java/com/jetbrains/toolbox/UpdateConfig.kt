/*
 * Gathers a whole update configuration into one serializable Message built from lists of model
 * entries.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.model.ChannelEntry
import com.jetbrains.toolbox.model.DefaultUpdates
import com.jetbrains.toolbox.model.FeedEntry
import com.jetbrains.toolbox.model.ProjectEntry

/**
 * The defaultUpdates property is read from and written to the key default_updates. Each property
 * has no default value, so decoding needs every key to be present.
 */
@Serializable
data class UpdateConfig(
    @SerialName("default_updates")
    val defaultUpdates: DefaultUpdates,
    val items: List<FeedEntry>,
    val archives: List<FeedEntry>,
    val plugins: List<FeedEntry>,
    val channels: List<ChannelEntry>,
    val products: List<ProjectEntry>,
) : Message()
