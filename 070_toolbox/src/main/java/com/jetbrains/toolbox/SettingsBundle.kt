/*
 * Bundles a default update channel with five lists of items, feed settings and project entries,
 * encoded and decoded as one object through kotlinx.serialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ChannelInfo3
import com.jetbrains.toolbox.model.ItemDescriptor
import com.jetbrains.toolbox.model.ProjectEntry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SettingsBundle(
    @SerialName("default_updates")
    val defaultUpdates: ChannelInfo3,
    val primaryItems: List<ItemDescriptor>,
    val secondaryItems: List<ItemDescriptor>,
    val tertiaryItems: List<ItemDescriptor>,
    val feedItems: List<AppSettings>,
    val channelItems: List<ProjectEntry>
) : ConfigReader()
