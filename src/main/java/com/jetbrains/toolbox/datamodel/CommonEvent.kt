/*
 * Models counted and on/off events, each with an id and a JSON payload, serialized through
 * CommonEventSerializer.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = CommonEventSerializer::class)
sealed class CommonEvent {
  abstract val id: String
  /**
   * Declared var, so the payload can be replaced after the event is built.
   */
  abstract var data: JsonObject

  /**
   * With only an id given, the event records one occurrence and an empty payload.
   */
  @Serializable
  data class CountEvent(
    override val id: String,
    override var data: JsonObject = JsonObject(emptyMap()),
    val count: Int = 1
  ) : CommonEvent()

  @Serializable
  data class StateEvent(
    override val id: String,
    override var data: JsonObject = JsonObject(emptyMap()),
    val state: Boolean = true
  ) : CommonEvent()
}
