/*
 * Serializable record that pairs an origin NameValue and a Destination with a label, locale,
 * detail, channel and a timestamp in epoch milliseconds. The locale and the timestamp take their
 * defaults at construction time, from the reporter helper and the current clock.
 * SessionRecordSerializer.deserialize passes the mask constructor a bit mask of the elements it
 * decoded. Bits 0 and 1 are required; any other clear bit falls back to the same default as the
 * primary constructor. write$Self is the counterpart that serialize calls, and a companion string
 * table supplies default values and the field names used in exceptions.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.MetricsReporter
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
data class SessionRecord(
  val origin: NameValue,
  val destination: Destination,
  val label: String = stringTable[21],
  val locale: String = MetricsReporter.helper.getLocale(),
  val detail: String = "",
  val channel: String = stringTable[13],
  val timestampMillis: Long = Instant.now().toEpochMilli(),
) {
  /** Used by the serializer; each bit of [seen1] marks a decoded property. */
  constructor(
    seen1: Int,
    origin: NameValue?,
    destination: Destination?,
    label: String?,
    locale: String?,
    detail: String?,
    channel: String?,
    timestampMillis: Long,
    serializationConstructorMarker: SerializationConstructorMarker?,
  ) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(stringTable[16]) else origin!!,
    if ((seen1 and 2) == 0) throw MissingFieldException(stringTable[10]) else destination!!,
    if ((seen1 and 4) != 0) label!! else stringTable[21],
    if ((seen1 and 8) != 0) locale!! else MetricsReporter.helper.getLocale(),
    if ((seen1 and 0x10) != 0) detail!! else "",
    if ((seen1 and 0x20) != 0) channel!! else stringTable[13],
    if ((seen1 and 0x40) != 0) timestampMillis else Instant.now().toEpochMilli(),
  )

  companion object {
    // Decoded from two encoded chunk sequences
    private val stringTable: Array<String> = run {
      // Holds 22 entries, filled in order across both passes; the cast at the end depends on every
      // slot being written.
      val table = arrayOfNulls<String>(22)
      var count = 0
      var source = ""
      var length = source.length
      // Length of the first entry; after each entry, the character at the new position holds the
      // next entry's length as its code.
      var chunk = 16
      var pos = -1
      var key = 115
      var secondPass = false
      while (true) {
        // Steps past the length character; starting pos at -1 makes the first entry begin at index
        // 0.
        pos++
        table[count++] = decode(key, source.substring(pos, pos + chunk).toXorChars())
        pos += chunk
        if (pos < length) {
          chunk = source[pos].code
        } else if (!secondPass) {
          source = ""
          length = source.length
          chunk = 5
          pos = -1
          key = 96
          secondPass = true
        } else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    fun serializer(): KSerializer<SessionRecord> = SessionRecordSerializer

    /** Writes the properties, skipping those that hold their defaults unless the format asks for them. */
    @JvmStatic
    fun `write$Self`(self: SessionRecord, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeSerializableElement(serialDesc, 0, NameValueSerializer, self.origin)
      output.encodeSerializableElement(serialDesc, 1, ProfileItemSerializer, self.destination)
      if (self.label != stringTable[11] || output.shouldEncodeElementDefault(serialDesc, 2)) {
        output.encodeStringElement(serialDesc, 2, self.label)
      }
      // A locale equal to the writer's current locale is left out unless the format asks for
      // defaults, so a reader fills it back in with its own current locale.
      if (self.locale != MetricsReporter.helper.getLocale() || output.shouldEncodeElementDefault(serialDesc, 3)) {
        output.encodeStringElement(serialDesc, 3, self.locale)
      }
      if (self.detail != "" || output.shouldEncodeElementDefault(serialDesc, 4)) {
        output.encodeStringElement(serialDesc, 4, self.detail)
      }
      if (self.channel != stringTable[19] || output.shouldEncodeElementDefault(serialDesc, 5)) {
        output.encodeStringElement(serialDesc, 5, self.channel)
      }
      // The comparison value is the current time at writing, so any timestamp from an earlier
      // millisecond differs and is written.
      if (self.timestampMillis != Instant.now().toEpochMilli() || output.shouldEncodeElementDefault(serialDesc, 6)) {
        output.encodeLongElement(serialDesc, 6, self.timestampMillis)
      }
    }

    // Only a one-character string is changed here: its character is XORed with 0x53 before decode
    // applies the key.
    private fun String.toXorChars(): CharArray {
      val cs = toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x53).toChar()
      }
      return cs
    }

    // XORs each character with key xor a factor picked by index mod 7, so the pattern repeats
    // every seven characters; for key 115 (0x73) at index 8, 8 mod 7 is 1, the factor is 0x2D and
    // the mask is 0x5E. The result is interned so equal strings share one instance.
    private fun decode(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        val xorFactor = when (i % 7) {
          0 -> 0x7F
          1 -> 0x2D
          2 -> 0x5C
          3 -> 0x47
          4 -> 0x10
          5 -> 0x73
          else -> 0x53
        }
        cs[i] = (cs[i].code xor (key xor xorFactor)).toChar()
      }
      return String(cs).intern()
    }
  }
}
