/*
 * Reads and writes LaunchRecord as a seven-element structure whose indices 0 to 6 map to origin,
 * target, name, deviceId, tag, product and timestamp. Decoding collects each value into a local
 * and sets one mask bit per index seen. It then passes the values and the mask to LaunchRecord's
 * mask-taking constructor, which decides what is missing. Encoding opens the structure, delegates
 * the fields to LaunchRecord.write and closes it. Element names come from a string table that is
 * unpacked before the descriptor is built, which the declaration order ensures.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object LaunchRecordSerializer : GeneratedSerializer<LaunchRecord> {
  private val strings: Array<String> = unpackStrings()

  override val descriptor: SerialDescriptor = run {
    // Seven elements in index order; the false flags make origin and target required, and the true
    // flags make the other five optional.
    val descriptor0 = PluginGeneratedSerialDescriptor(strings[7], this@LaunchRecordSerializer, 7)
    descriptor0.addElement(strings[2], false)
    descriptor0.addElement(strings[1], false)
    descriptor0.addElement(strings[5], true)
    descriptor0.addElement(strings[3], true)
    descriptor0.addElement(strings[0], true)
    descriptor0.addElement(strings[8], true)
    descriptor0.addElement(strings[9], true)
    descriptor0
  }

  override fun deserialize(decoder: Decoder): LaunchRecord {
    val descriptor0 = descriptor
    var seen1 = 0
    var origin: StringPair? = null
    var target: EventData? = null
    var name: String? = null
    var deviceId: String? = null
    var tag: String? = null
    var product: String? = null
    // A Long can't be null, so it starts at 0, and bit 64 tells the constructor whether it was
    // read.
    var timestamp: Long = 0L
    val hashCode0 = decoder.beginStructure(descriptor0)
    // Sequential mode yields every element in index order; Int.MAX_VALUE sets bits 0 to 30, so
    // every presence check in the constructor passes.
    if (hashCode0.decodeSequentially()) {
      origin = hashCode0.decodeSerializableElement(descriptor0, 0, StringPairSerializer)
      target = hashCode0.decodeSerializableElement(descriptor0, 1, PayloadSerializer)
      name = hashCode0.decodeStringElement(descriptor0, 2)
      deviceId = hashCode0.decodeStringElement(descriptor0, 3)
      tag = hashCode0.decodeStringElement(descriptor0, 4)
      product = hashCode0.decodeStringElement(descriptor0, 5)
      timestamp = hashCode0.decodeLongElement(descriptor0, 6)
      seen1 = Int.MAX_VALUE
    } else {
      while (true) {
        // Elements arrive in any order until -1; any index outside 0 to 6 raises
        // UnknownFieldException.
        val index = hashCode0.decodeElementIndex(descriptor0)
        when (index) {
          -1 -> break
          0 -> {
            // Passing the previous value lets a repeated origin merge with the earlier one.
            origin = hashCode0.decodeSerializableElement(descriptor0, 0, StringPairSerializer, origin)
            seen1 = seen1 or 1
          }
          1 -> {
            target = hashCode0.decodeSerializableElement(descriptor0, 1, PayloadSerializer, target)
            seen1 = seen1 or 2
          }
          2 -> {
            name = hashCode0.decodeStringElement(descriptor0, 2)
            seen1 = seen1 or 4
          }
          3 -> {
            deviceId = hashCode0.decodeStringElement(descriptor0, 3)
            seen1 = seen1 or 8
          }
          4 -> {
            tag = hashCode0.decodeStringElement(descriptor0, 4)
            seen1 = seen1 or 16
          }
          5 -> {
            product = hashCode0.decodeStringElement(descriptor0, 5)
            seen1 = seen1 or 32
          }
          6 -> {
            timestamp = hashCode0.decodeLongElement(descriptor0, 6)
            seen1 = seen1 or 64
          }
          else -> {
            throw UnknownFieldException(index)
          }
        }
      }
    }

    // endStructure must follow the last read so the format can finish the structure.
    hashCode0.endStructure(descriptor0)
    // Input carrying only origin, target and tag leaves the mask at 1 or 2 or 16 = 19, so the
    // constructor fills name, deviceId, product and timestamp with defaults.
    return LaunchRecord(seen1, origin, target, name, deviceId, tag, product, timestamp, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // The order must match the descriptor indices, with timestamp last using LongSerializer.
    return arrayOf<KSerializer<*>>(StringPairSerializer, PayloadSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, LongSerializer)
  }

  override fun serialize(encoder: Encoder, value: LaunchRecord) {
    val descriptor0 = descriptor
    val output = encoder.beginStructure(descriptor0)
    LaunchRecord.write(value, output, descriptor0)
    output.endStructure(descriptor0)
  }

  // Decrypts the string table from its two packed blobs.
  @Suppress("UNCHECKED_CAST")
  private fun unpackStrings(): Array<String> {
    // 11 slots, filled first from a blob whose opening entry is 16 chars and then from one whose
    // opening entry is 4 chars, starting at the count the first call returns.
    val table = arrayOfNulls<String>(11)
    val count = unpack("", 16, 18, table, 0)
    unpack("", 4, 93, table, count)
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
      // Each later entry's length comes from the code of the char just before it.
      length = blob[pos].code
      pos++
    }
  }

  private fun decode(key: Int, chars: CharArray): String {
    // Single-char entries get an extra XOR with 0x67 before the cycling masks.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x67).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 15
        1 -> 94
        2 -> 20
        3 -> 67
        4 -> 3
        5 -> 96
        else -> 103
      }
      // For key 18 at index 0 the XOR value is 18 xor 15 = 29.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
