/*
 * Pairs a Freshness value with the Instant until which it holds, and makes the pair serializable
 * with kotlinx.serialization. The until field uses a custom serializer: it writes the instant as a
 * string through formatFreshnessDate and reads it back through parseFreshnessDate, which calls
 * parseDateTime with the UTC offset from zoneOffset.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class FreshnessPeriod(val freshness: Freshness, @Serializable(FreshnessDateSerializer::class) val until: Instant) {
  companion object {
    /**
     * This is a computed getter, so each read returns ZoneOffset.UTC rather than a stored field.
     */
    val zoneOffset: ZoneOffset
      get() = ZoneOffset.UTC

    // Writes the instant as an ISO-8601 string and reads it back in UTC.
    @Serializer(forClass = Instant::class)
    object FreshnessDateSerializer : KSerializer<Instant> {
      /**
       * The STRING primitive kind makes formats treat the instant as a single string value.
       */
      override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(FreshnessPeriodStrings.strings[2], PrimitiveKind.STRING)

      override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(formatFreshnessDate(value))
      }

      override fun deserialize(decoder: Decoder): Instant {
        return parseFreshnessDate(decoder.decodeString())
      }
    }

    fun parseFreshnessDate(date: String): Instant {
      return parseDateTime(date, zoneOffset)
    }

    fun formatFreshnessDate(date: Instant): String {
      // ISO_INSTANT always writes UTC with a trailing Z and shows fractional seconds only when
      // they are not zero.
      return DateTimeFormatter.ISO_INSTANT.format(date)
    }

  }
}
