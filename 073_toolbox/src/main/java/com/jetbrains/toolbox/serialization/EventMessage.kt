/*
 * Serializable message whose fields all default to empty lists or JSON objects, so any key missing
 * from input decodes to an empty value; the first two fields map to renamed keys.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.JsonHelper

@Serializable
data class EventMessage(
    @SerialName("event_id") val NSEventQueue: List<String> = listOf(),
    @SerialName("event_data") val NSEventMask: JsonObject = JsonHelper.getEmptyObject(),
    val extras: JsonObject = JsonHelper.getEmptyObject(),
    val metadata: JsonObject = JsonHelper.getEmptyObject()
)
