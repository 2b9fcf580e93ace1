/*
 * Holds per-project favorite, hidden and open-item settings as a record for kotlinx serialization.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to false, empty or null; open uses the key
 * default_open_item.
 */
@Serializable
data class ProjectSettings(
	var favorite: Boolean = false,
	var hidden: String = "",
	@SerialName("default_open_item") var open: ApplicationIdAndChannel? = null,
	val newOpen: ChannelId? =null
)
{

}
