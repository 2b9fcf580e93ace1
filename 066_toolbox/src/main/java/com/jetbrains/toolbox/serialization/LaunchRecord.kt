/*
 * Holds one launch event: a required origin (a StringPair) and target (an EventData), plus name,
 * device id, tag, product and an epoch-millisecond timestamp, each of which has a default.
 * LaunchRecordSerializer decodes into the mask-taking secondary constructor, which throws for a
 * missing origin or target and fills defaults for the rest. It encodes through the companion's
 * write, which uses the same indices 0 to 6 as that serializer's descriptor. Equality and hashing
 * cover all seven fields. Some defaults and the labels in toString come from a string table
 * unpacked once in the companion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.MetricsReporter
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

import java.time.Instant

/**
 * Default arguments are evaluated on each construction, so records built without deviceId or
 * timestamp get the current id and clock time.
 */
@Serializable(with = LaunchRecordSerializer::class)
class LaunchRecord(val origin: StringPair, val target: EventData, private val name: String = strings[9], private val deviceId: String = MetricsReporter.deviceId(), private val tag: String = "", private val product: String = strings[1], private val timestamp: Long = Instant.now().toEpochMilli()) {

  // Used by the serializer; absent optional fields get their defaults, absent required ones fail.
  constructor(seen1: Int, origin: StringPair?, target: EventData?, name: String?, deviceId: String?, tag: String?, product: String?, timestamp: Long, serializationConstructorMarker: SerializationConstructorMarker?) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(strings[12]) else origin!!,
    if ((seen1 and 2) == 0) throw MissingFieldException(strings[0]) else target!!,
    if ((seen1 and 4) != 0) name!! else strings[4],
    if ((seen1 and 8) != 0) deviceId!! else MetricsReporter.deviceId(),
    if ((seen1 and 0x10) != 0) tag!! else "",
    if ((seen1 and 0x20) != 0) product!! else strings[21],
    if ((seen1 and 0x40) != 0) timestamp else Instant.now().toEpochMilli()
  )

  override fun toString(): String {
    // Label strings from the table alternate with the seven fields in declaration order.
    return "" + (strings[7] + this.origin) + strings[18]+this.target + strings[14]+this.name + strings[16]+this.deviceId + strings[11]+this.tag + strings[3]+this.product + strings[2]+this.timestamp + ""
  }

  override fun hashCode(): Int {
    // Combines the same seven fields that equals compares with the 31 multiplier, so equal records
    // hash alike.
    var result = this.origin.hashCode()
    result = 31 * result + this.target.hashCode()
    result = 31 * result + this.name.hashCode()
    result = 31 * result + this.deviceId.hashCode()
    result = 31 * result + this.tag.hashCode()
    result = 31 * result + this.product.hashCode()
    result = 31 * result + this.timestamp.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    } else if (other !is LaunchRecord) {
      return false
    }

    // Every field, private ones included, must match; two records differing only in timestamp are
    // unequal.
    return this.origin == other.origin && this.target == other.target && this.name == other.name && this.deviceId == other.deviceId && this.tag == other.tag && this.product == other.product && this.timestamp == other.timestamp
  }

  companion object {
    /**
     * Built when the companion loads, before write or a default argument reads it.
     */
    private val strings: Array<String> = unpackStrings()

    // Writes the fields, skipping those still at their default unless the format asks for defaults.
    @JvmStatic
    fun write(self: LaunchRecord, output: CompositeEncoder, descriptor: SerialDescriptor) {
      // The two required elements are written unconditionally.
      output.encodeSerializableElement(descriptor, 0, StringPairSerializer, self.origin)
      output.encodeSerializableElement(descriptor, 1, PayloadSerializer, self.target)
      // A field equal to its default is left out unless the format asks for defaults through
      // shouldEncodeElementDefault.
      if (self.name != strings[9] || output.shouldEncodeElementDefault(descriptor, 2)) {
        output.encodeStringElement(descriptor, 2, self.name)
      }
      // The default is obtained again from MetricsReporter.deviceId() for this comparison.
      if (self.deviceId != MetricsReporter.deviceId() || output.shouldEncodeElementDefault(descriptor, 3)) {
        output.encodeStringElement(descriptor, 3, self.deviceId)
      }
      if (self.tag != "" || output.shouldEncodeElementDefault(descriptor, 4)) {
        output.encodeStringElement(descriptor, 4, self.tag)
      }
      if (self.product != strings[1] || output.shouldEncodeElementDefault(descriptor, 5)) {
        output.encodeStringElement(descriptor, 5, self.product)
      }
      if (self.timestamp != Instant.now().toEpochMilli() || output.shouldEncodeElementDefault(descriptor, 6)) {
        output.encodeLongElement(descriptor, 6, self.timestamp)
      }
    }

    // Decrypts the string table from its two packed blobs.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      // 22 slots for the two blobs; the unchecked cast does not check for nulls, so every slot
      // must be filled, and the returned count tells the second call where to start.
      val table = arrayOfNulls<String>(22)
      val count = unpack("", 5, 36, table, 0)
      unpack("", 10, 51, table, count)
      return table as Array<String>
    }

    // Each entry after the first is preceded by one char holding its length.
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[count++] = decode(key, blob.substring(pos, pos + length).toCharArray())
        pos += length
        if (pos >= blob.length) {
          return count
        }
        // The next entry's length is the code of this char, so an entry after the first holds at
        // most 65535 chars.
        length = blob[pos].code
        pos++
      }
    }

    private fun decode(key: Int, chars: CharArray): String {
      // Single-char entries are XORed with 0xd once more before the cycling masks.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 93
          1 -> 108
          2 -> 125
          3 -> 79
          4 -> 46
          5 -> 52
          else -> 13
        }
        // For key 36 at index 0 the char is XORed with 36 xor 93 = 121.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
