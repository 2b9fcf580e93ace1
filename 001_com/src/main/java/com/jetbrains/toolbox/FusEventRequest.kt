package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

/**
 * Asks backend to log user's interaction with toolbox. Commonly known as 'fus event' - 'feature usage statistics event'
 * @param group which group this event belongs, for example, 'downloads'
 * @param action what the event measures, for example 'started', 'failed', 'finished'
 * @param data properties of this single event
 */
@Serializable
@SerialName("fusEvent")
data class FusEventRequest(val group: String, val action: String, val data: JsonObject) : SerializableBase()
