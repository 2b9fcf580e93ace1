/*
 * Serializable request carrying a channel ID, a channel name and free-form JSON settings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettingsRequest(
  val channelId: String,
  val channelName: String,
  val settings: JsonObject
) : Marker()
