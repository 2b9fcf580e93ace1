/*
 * Serializable BaseRequest, under serial name fusEvent, carrying an event id, an event name and a
 * free-form JSON payload.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("fusEvent")
class FusEvent(val eventId: String, val eventName: String, val eventPayload: JsonObject): BaseRequest()
