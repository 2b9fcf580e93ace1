// Stand-in for the usage-statistics library's recorded event: one line of the local event log.
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.schema.FieldValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One event: the session, build and bucket of the recorder, when it happened, its group and the
 * event itself with its data.
 */
@Serializable
class LogEvent(
  val recorderVersion: String,
  val session: String,
  val build: String,
  val bucket: String,
  val time: Long,
  val group: LogEventGroup,
  val event: LogEventAction,
) {
  override fun toString(): String = "LogEvent(${group.id}.${event.id} ${event.data})"
}

/** The event's id, whether it reports a state, how many times it happened and its data. */
@Serializable
class LogEventAction(
  val id: String,
  val state: Boolean = false,
  val count: Int = 1,
  @Serializable(with = EventDataSerializer::class)
  val data: Map<String, Any> = emptyMap(),
)

/** Writes event data as a JSON object and reads it back into strings, numbers, booleans, lists and maps. */
object EventDataSerializer : KSerializer<Map<String, Any>> {
  override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Map<String, Any>) {
    val json = encoder as? JsonEncoder ?: throw SerializationException("Event data is written as JSON only")
    json.encodeJsonElement(FieldValue.toJson(value))
  }

  override fun deserialize(decoder: Decoder): Map<String, Any> {
    val json = decoder as? JsonDecoder ?: throw SerializationException("Event data is read from JSON only")
    val element = json.decodeJsonElement() as? JsonObject ?: throw SerializationException("Event data must be a JSON object")
    return element.mapNotNull { (k, v) -> fromJson(v)?.let { k to it } }.toMap()
  }

  private fun fromJson(element: JsonElement): Any? = when (element) {
    JsonNull -> null
    is JsonPrimitive -> when {
      element.isString -> element.content
      else -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
    }
    is JsonArray -> element.mapNotNull { fromJson(it) }
    is JsonObject -> element.mapNotNull { (k, v) -> fromJson(v)?.let { k to it } }.toMap()
  }
}
