package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Passing the [options] parameter is optional.
 *
 * You can pass any JSON structure as a [JsonObject].
 */
@Serializable
@SerialName("activateApplication")
class ActivateApplicationRequest(
    val applicationName: String,
    val appId: String,
    val options: JsonObject? = null
) : RequestBase()
