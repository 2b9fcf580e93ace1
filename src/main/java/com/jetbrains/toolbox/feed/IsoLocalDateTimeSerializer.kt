package com.jetbrains.toolbox.feed

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Feed dates as ISO-8601 text. The feed writes them with or without a time and with or without a
 * UTC offset ("2024-03-01", "2024-03-01T10:00:00", "2024-03-01T10:00:00Z"); an offset is turned
 * into UTC. Dates are written back as ISO local date-times.
 */
object IsoLocalDateTimeSerializer : KSerializer<LocalDateTime> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.toolbox.feed.IsoLocalDateTime", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: LocalDateTime) {
    encoder.encodeString(value.toString())
  }

  override fun deserialize(decoder: Decoder): LocalDateTime {
    val text = decoder.decodeString().trim()
    return when {
      'T' !in text -> LocalDateTime.parse("${text}T00:00:00")
      text.endsWith("Z") || Regex("[+-]\\d{2}:?\\d{2}$").containsMatchIn(text.substringAfter('T')) ->
        kotlinx.datetime.Instant.parse(text).toLocalDateTime(TimeZone.UTC)
      else -> LocalDateTime.parse(text)
    }
  }
}
