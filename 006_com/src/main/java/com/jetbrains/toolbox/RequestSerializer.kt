/*
 * Serializes and deserializes Request as a structure with two optional string elements. The
 * descriptor names are taken from a string table that init decodes before building the descriptor.
 * serialize opens a structure and lets Request.write$Self write the fields. deserialize reads
 * either sequentially or by element index, builds a seen bitmask and passes it to Request's
 * synthesized constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
public object RequestSerializer : GeneratedSerializer<Request> {
  /**
   * Assigned in init after strings, because the serial name and element names are read from that
   * table.
   */
  public override val descriptor: SerialDescriptor
  
  private val strings: Array<String>
  
  // Decodes the string table chunk by chunk; the second block uses its own seed and chunk length.
  init {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 7.toChar()
    var pos = -1
    // This loop follows the same two-block scheme as the request classes. The first block uses
    // seed 114. When it ends, the source is swapped, the chunk length becomes 4 and the seed
    // becomes 36.
    l1@ while (true) {
      var seed = 114
      pos++
      var chunk = packed.substring(pos, pos + chunkLength.toInt())
      var state = -1
      while (true) {
        val value = decodeString(seed, decodeChars(chunk))
        when (state) {
          0 -> {
            decoded[count++] = value
            pos += chunkLength.toInt()
            if (pos < packedLength) {
              chunkLength = packed[pos]
            } else {
              break@l1
            }
          }
          else -> {
            decoded[count++] = value
            pos += chunkLength.toInt()
            if (pos < packedLength) {
              chunkLength = packed[pos]
              continue@l1
            }
            packed = ""
            packedLength = packed.length
            chunkLength = 4.toChar()
            pos = -1
          }
        }
        seed = 36
        pos++
        chunk = packed.substring(pos, pos + chunkLength.toInt())
        state = 0
      }
    }
    strings = decoded as Array<String>
    // The third argument, 2, is the element count, and it must match the two addElement calls and
    // the indices used in deserialize.
    descriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2).apply {
      // true marks each element as optional in the descriptor.
      addElement(strings[4], true)
      addElement(strings[5], true)
    }
  }
  
  /**
   * The order must follow element indices 0 and 1, since both are plain strings.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer())
  
  public override fun serialize(encoder: Encoder, value: Request) {
    val desc = descriptor
    val output: CompositeEncoder = encoder.beginStructure(desc)
    Request.`write$Self`(value, output, desc)
    output.endStructure(desc)
  }
  
  public override fun deserialize(decoder: Decoder): Request {
    val desc = descriptor
    var seenMask: Int = 0
    var firstValue: String? = null
    var secondValue: String? = null
    val input: CompositeDecoder = decoder.beginStructure(desc)
    // In sequential mode, both elements are read in index order and the mask is set to
    // Int.MAX_VALUE, so every bit counts as seen.
    if (input.decodeSequentially()) {
      firstValue = input.decodeStringElement(desc, 0)
      secondValue = input.decodeStringElement(desc, 1)
      seenMask = Int.MAX_VALUE
    } else {
      loop@ while (true) {
        // Each reported index sets its own bit, so input containing only element 1 ends with
        // seenMask = 2. Any index other than 0, 1 or DECODE_DONE throws UnknownFieldException.
        when (val index = input.decodeElementIndex(desc)) {
          CompositeDecoder.DECODE_DONE -> break@loop
          0 -> {
            firstValue = input.decodeStringElement(desc, 0)
            seenMask = seenMask or 1
          }
          1 -> {
            secondValue = input.decodeStringElement(desc, 1)
            seenMask = seenMask or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // endStructure closes the structure before Request is built, so the decoder's position is
    // settled even if the constructor throws.
    input.endStructure(desc)
    // Passes null as the marker argument, as the other synthesized constructors receive.
    return Request(seenMask, firstValue, secondValue, null)
  }
  
  /**
   * A single-character chunk gets an extra XOR with 115.
   */
  private fun decodeChars(s: String): CharArray = s.toCharArray().also {
    if (it.size < 2) {
      it[0] = (it[0].toInt() xor 115).toChar()
    }
  }
  
  /**
   * With seed 114, the first character is XORed with 114 xor 65 = 51, and with seed 36 the first
   * character is XORed with 36 xor 65 = 101.
   */
  private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        0 -> 65
        1 -> 77
        2 -> 82
        3 -> 21
        4 -> 23
        5 -> 79
        else -> 115
      }
      chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
