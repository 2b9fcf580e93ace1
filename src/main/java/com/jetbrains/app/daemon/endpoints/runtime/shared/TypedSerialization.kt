package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reads a JSON object whose "type" field holds the wire type name; [strategyFor] gets that name (null when absent or not a
 * string) and returns the deserializer, which reads the whole object.
 */
fun <T> Decoder.deserialize(strategyFor: (String?) -> DeserializationStrategy<T>): T {
  val jsonDecoder = this as? JsonDecoder ?: error("Typed daemon messages can be read only from JSON")
  val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
  return jsonDecoder.json.decodeFromJsonElement(strategyFor((jsonObject["type"] as? JsonPrimitive)?.contentOrNull), jsonObject)
}

@JvmName("deserializeFrom")
fun <T> deserialize(decoder: Decoder, strategyFor: (String?) -> DeserializationStrategy<T>): T = decoder.deserialize(strategyFor)

/** Writes [value] with [serializer] as a JSON object and adds the wire type name [typeName] as its "type" field. */
fun <T> Encoder.serialize(serializer: SerializationStrategy<T>, value: T, typeName: String) {
  val jsonEncoder = this as? JsonEncoder ?: error("Typed daemon messages can be written only as JSON")
  val jsonObject = jsonEncoder.json.encodeToJsonElement(serializer, value).jsonObject
  jsonEncoder.encodeJsonElement(JsonObject(jsonObject + ("type" to JsonPrimitive(typeName))))
}

@JvmName("serializeTo")
fun <T> serialize(encoder: Encoder, serializer: SerializationStrategy<T>, value: T, typeName: String) =
  encoder.serialize(serializer, value, typeName)
