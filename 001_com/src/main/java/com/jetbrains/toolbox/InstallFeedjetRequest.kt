package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

/**
 * Asks backend to install Feedjet with the given JSON configuration.
 */
@Serializable
@SerialName("installFeedjet")
data class InstallFeedjetRequest(val config: JsonObject) : SerializableBase()
