/*
 * Holds a kotlinx-serializable rule set whose four properties all default to empty, so JSON
 * lacking any key still decodes.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only the first two properties map snake_case JSON keys; the three JsonObject fields stay untyped
 * trees.
 */
@Serializable
data class Rules(
    @SerialName("event_id") val eventId: List<String> = emptyList(),
    @SerialName("event_data") val eventData: JsonObject = JsonObject(emptyMap()),
    val enums: JsonObject = JsonObject(emptyMap()),
    val regexps: JsonObject = JsonObject(emptyMap())
)
