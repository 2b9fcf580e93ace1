/*
 * Serializes InstallApplication as a structure of two required String elements. A six-entry name
 * table is filled by unpack, prepare and decode during object initialization, before the init
 * block builds the descriptor from it. Unlike the other serializers, serialize calls
 * InstallApplication.write to emit the fields. deserialize reads both strings, records the seen
 * indices as bits in a mask, and passes the mask and values to the constructor.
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
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object StringPairSerializer : GeneratedSerializer<InstallApplication> {
  /**
   * Must precede init, because initializers and init blocks run in declaration order and init
   * indexes this table.
   */
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(6)
    // The returned count becomes the start slot of the second call; the cast assumes both calls
    // fill all six slots.
    val count = unpack("", 7, 84, table, 0)
    unpack("", 18, 23, table, count)
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  override val descriptor: SerialDescriptor

  init {
    // The structure takes its name from slot 4, element 0 from slot 0 and element 1 from slot 5.
    // The addElement order sets those indices, which childSerializers and deserialize follow, and
    // false marks both elements as required.
    descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).apply {
      run {
        val v: String = strings[0]
        val vv = false
        addElement(v, vv)
      }
      run {
        val v: String = strings[5]
        val vv = false
        addElement(v, vv)
      }
    }
  }

  override fun serialize(encoder: Encoder, value: InstallApplication) {
    val output = encoder.beginStructure(descriptor)
    // write sends the fields through the composite encoder, so it sits between beginStructure and
    // endStructure.
    InstallApplication.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): InstallApplication {
    // The local shadows the name table field and is only tested for null.
    val strings = com.jetbrains.toolbox.DebugFlags.stringTable
    val input = decoder.beginStructure(descriptor)
    // Element 0 sets bit 0 and element 1 sets bit 1, so reading both gives 0b11; sequential mode
    // sets every low bit.
    var seen0 = 0
    var var0: String? = null
    var var1: String? = null
    run l1@{
      when {
        // In sequential mode both strings arrive in descriptor order and are read by fixed index.
        input.decodeSequentially() -> {
          var0 = input.decodeStringElement(descriptor, 0)
          var1 = input.decodeStringElement(descriptor, 1)
          seen0 = 0x7fffffff
          if (strings == null) return@l1
        }
      }

      var index: Int
      // decodeElementIndex gives -1 when no elements remain; any index other than 0 or 1 throws
      // UnknownFieldException.
      while (input.decodeElementIndex(descriptor).also { index = it } != -1) {
        when (index) {
          0 -> {
            var0 = input.decodeStringElement(descriptor, 0)
            seen0 = seen0 or 0b1
            if (strings == null) continue
          }
          // Index 1 falls through to the read after the when, which decodes element 1 and sets bit
          // 1.
          1 -> {
          }
          else -> throw UnknownFieldException(index)
        }

        var1 = input.decodeStringElement(descriptor, 1)
        seen0 = seen0 or 0b10
        if (strings != null) break
      }
    }

    // Closes the structure once element reading ends.
    input.endStructure(descriptor)
    return InstallApplication(seen0, var0, var1, null)
  }

  /**
   * Two StringSerializer entries in element index order.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  // Splits a packed string into length-prefixed chunks and decodes each one into the table
  private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var offset = 0
    var length = firstLength
    // Stores one decoded chunk per pass. For example, with firstLength 18 and a packed string
    // longer than 18 characters, character 18 supplies the next length and the next chunk starts
    // at offset 19.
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
    // Only a one-character chunk is xored here; longer chunks go to decode unchanged.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x22).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask is chosen by position modulo 7, so position 13 uses the entry for 6, the else
      // branch.
      val mask = when (index % 7) {
        0 -> 17
        1 -> 81
        2 -> 2
        3 -> 31
        4 -> 6
        5 -> 84
        else -> 34
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning lets equal names share a single instance.
    return String(chars).intern()
  }

}
