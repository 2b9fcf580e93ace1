/*
 * Carries a channel's id, name and free-form JsonObject settings as one request.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettingsRequest(
    val channelId: String,
    val channelName: String,
    val settings: JsonObject
) : ActionProvider()
