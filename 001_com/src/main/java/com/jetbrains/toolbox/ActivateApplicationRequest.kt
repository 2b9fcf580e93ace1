/*
 * Serializable request holding an application id and session token, with optional JSON parameters.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because parameters defaults to null, serialized input may leave it out.
 */
@Serializable
@SerialName("activateApplication")
class ActivateApplicationRequest(
    val applicationId: String,
    val sessionToken: String,
    val parameters: JsonObject? = null
) : SerializableBase()
