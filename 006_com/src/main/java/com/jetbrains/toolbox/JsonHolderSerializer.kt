/*
 * Serializes InstallFeedjet as a structure with one required element, a JsonObject handled by
 * JsonObjectSerializer. The descriptor takes its structure and element names from a table that
 * unpack, prepare and decode fill once when the object is initialized, before init runs. serialize
 * delegates the field writing to InstallFeedjet.writeSelf. deserialize decodes the single element,
 * notes in a bit mask that it was seen, and passes the mask, the value and null to the
 * constructor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object JsonHolderSerializer : GeneratedSerializer<InstallFeedjet> {
  /**
   * This must stay above init, since initializers and init blocks run in source order and init
   * reads this table.
   */
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(5)
    // The second call starts writing at the slot count returned here; the cast below relies on all
    // five slots being filled by the two calls.
    val count = unpack("", 7, 124, table, 0)
    unpack("", 4, 23, table, count)
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  override val descriptor: SerialDescriptor

  init {
    // The structure is named from slot 1 and its only element from slot 3; false marks the element
    // as required, and its position fixes it as index 0.
    descriptor = PluginGeneratedSerialDescriptor(strings[1], this, 1).apply {
      run {
        val v: String = strings[3]
        val vv = false
        addElement(v, vv)
      }
    }
  }

  override fun serialize(encoder: Encoder, value: InstallFeedjet) {
    val output = encoder.beginStructure(descriptor)
    InstallFeedjet.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): InstallFeedjet {
    // The local shadows the name table field and is only compared with null.
    val strings = com.jetbrains.toolbox.DebugFlags.stringTable
    val input = decoder.beginStructure(descriptor)
    // Bit 0 records that the JsonObject element was read; the sequential path sets all low bits.
    var seen0 = 0
    var var0: JsonObject? = null
    run l1@{
      when {
        input.decodeSequentially() -> {
          // In sequential mode the decoder supplies the one element directly at index 0.
          var0 = input.decodeSerializableElement(descriptor, 0, JsonObjectSerializer)
          seen0 = 0x7fffffff
          if (strings == null) return@l1
        }
      }

      var index: Int
      // -1 from decodeElementIndex means the structure is exhausted; an index other than 0 raises
      // UnknownFieldException.
      while (input.decodeElementIndex(descriptor).also { index = it } != -1) {
        when (index) {
          0 -> {
            // The value decoded so far is passed as the previous value, so a repeated element is
            // decoded with the earlier result available.
            var0 = input.decodeSerializableElement(descriptor, 0, JsonObjectSerializer, var0)
            seen0 = seen0 or 0b1
            if (strings == null) continue
          }
          else -> throw UnknownFieldException(index)
        }

        break
      }
    }

    // Closes the structure opened by beginStructure once reading has finished.
    input.endStructure(descriptor)
    return InstallFeedjet(seen0, var0, null)
  }

  /**
   * One entry, matching the single descriptor element at index 0.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(JsonObjectSerializer)

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  // Splits a packed string into length-prefixed chunks and decodes each one into the table
  private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var offset = 0
    var length = firstLength
    // Each pass stores one decoded chunk. After the first chunk, the next chunk's length is the
    // code of the character that precedes it, so a chunk of length 4 followed by a length
    // character with code 2 yields two entries from seven characters.
    while (true) {
      table[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
      offset += length
      if (offset >= packed.length) return count
      length = packed[offset].code
      offset++
    }
  }

  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Single-character chunks receive this additional xor before decode; longer chunks are left as
    // they are.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 1).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask depends on the position modulo 7, so positions 0 and 7 share the entry for 0.
      val mask = when (index % 7) {
        0 -> 26
        1 -> 112
        2 -> 12
        3 -> 4
        4 -> 4
        5 -> 57
        else -> 1
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // The result is interned so equal names reuse one instance.
    return String(chars).intern()
  }

}
