/*
 * Message with a channel id, a name and its settings as a raw JSON object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettings(val channelId: String, val name: String, val settings: JsonObject): BaseMessage()
