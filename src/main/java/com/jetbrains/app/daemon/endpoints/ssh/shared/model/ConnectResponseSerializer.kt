/*
 * Chooses which ConnectResponse class reads a daemon answer by looking at its type field before
 * any field is decoded.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ConnectResponseSerializer : JsonContentPolymorphicSerializer<ConnectResponse>(ConnectResponse::class) {
  /**
   * A missing type gives null and so Unknown; an answer that is not a JSON object, or whose type
   * is not a primitive, throws.
   */
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ConnectResponse> =
    when (element.jsonObject["type"]?.jsonPrimitive?.content) {
      "success" -> ConnectSuccess.serializer()
      "error" -> ConnectError.serializer()
      else -> ConnectResponse.Unknown.serializer()
    }
}
