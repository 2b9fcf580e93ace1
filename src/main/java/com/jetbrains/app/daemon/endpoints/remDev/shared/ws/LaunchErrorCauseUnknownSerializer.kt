/*
 * Reads and writes the Unknown launch error cause as a raw JSON object, so a cause with an
 * unrecognised discriminator keeps its payload as a JsonObject. It delegates to JsonObject's
 * serializer, which works only with JSON encoders and decoders.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.LaunchErrorCause.Unknown
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

object LaunchErrorCauseUnknownSerializer : KSerializer<Unknown> {
  private val delegateSerializer: KSerializer<JsonObject> = JsonObject.serializer()

  /**
   * Keeps the JsonObject descriptor's structure but gives it the serial name "unknown".
   */
  override val descriptor = SerialDescriptor("unknown", delegateSerializer.descriptor)

  override fun serialize(encoder: Encoder, value: Unknown) {
    encoder.encodeSerializableValue(delegateSerializer, value.data)
  }

  override fun deserialize(decoder: Decoder): Unknown {
    return Unknown(decoder.decodeSerializableValue(delegateSerializer))
  }
}
