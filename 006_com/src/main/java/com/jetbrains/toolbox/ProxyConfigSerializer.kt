/*
 * Writes and reads TokenRequest as a two-element structure: element 0 goes through
 * WrapperSerializer and element 1 is a plain string. serialize opens a structure and lets
 * TokenRequest.write emit the fields. deserialize reads the elements either in fixed order or by
 * element index, records each element it sees in a bitmask, and passes that mask with both values
 * to the TokenRequest constructor. The strings property must stay above descriptor, because object
 * properties are initialized from top to bottom and descriptor reads strings.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ProxyConfigSerializer : GeneratedSerializer<TokenRequest> {
  private val strings: Array<String> = decodeStrings()

  override fun serialize(encoder: Encoder, value: TokenRequest) {
    val compositeOutput = encoder.beginStructure(descriptor)
    TokenRequest.write(value, compositeOutput, descriptor)
    compositeOutput.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): TokenRequest {
    var bitMask0 = 0
    var local0: com.jetbrains.toolbox.ValueWrapper? = null
    var local1: kotlin.String? = null
    val inputComposite = decoder.beginStructure(descriptor)
    // In sequential mode both elements are read in index order, and the mask is set to all low 31
    // bits as if every element had been read.
    if (inputComposite.decodeSequentially()) {
      local0 = inputComposite.decodeSerializableElement(
        descriptor, 0, com.jetbrains.toolbox.WrapperSerializer
      )
      local1 = inputComposite.decodeStringElement(descriptor, 1)
      bitMask0 = 0x7fffffff
    } else {
      var local2 = true
      while (local2) {
        // Each index read sets its own bit: 0x1 for element 0 and 0x2 for element 1. -1 ends the
        // loop, and any other index throws. A repeated element 0 passes the earlier value back in,
        // while a repeated element 1 simply overwrites it.
        val local4 = inputComposite.decodeElementIndex(descriptor)
        when (local4) {
          -1 -> local2 = false
          0 -> {
            local0 = inputComposite.decodeSerializableElement(
              descriptor, 0, com.jetbrains.toolbox.WrapperSerializer, local0)
            bitMask0 = bitMask0 or 0x1
          }
          1 -> {
            local1 = inputComposite.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0x2
          }
          else -> throw UnknownFieldException(local4)
        }
      }
    }

    inputComposite.endStructure(descriptor)
    // If only element 1 was present, the mask is 0x2 and local0 is null; the trailing null fills
    // the constructor's last parameter.
    return TokenRequest(bitMask0, local0, local1, null)
  }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    strings[2], this, 2).apply {
    // Element names are added in index order, so strings[1] names element 0 and strings[0] names
    // element 1; both are marked non-optional.
    addElement(strings[1], false)
    addElement(strings[0], false)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // Order must match the element indices: WrapperSerializer for 0, StringSerializer for 1.
    return arrayOf<KSerializer<*>>(com.jetbrains.toolbox.WrapperSerializer,
      StringSerializer)
  }

  private fun decodeStrings(): Array<String> {
    val result = ArrayList<String>()
    decodeSegment("", 8, 90, result)
    decodeSegment("", 7, 32, result)
    return result.toTypedArray()
  }

  // Each piece is preceded by a char holding its length; the first length is given
  private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var index = -1
    while (true) {
      index++
      into.add(unmask(key, prepare(packed.substring(index, index + length))))
      index += length
      if (index >= packed.length) return
      length = packed[index].code
    }
  }

  private fun prepare(piece: String): CharArray {
    val chars = piece.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x64).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 48
        1 -> 29
        2 -> 98
        3 -> 126
        4 -> 51
        5 -> 102
        else -> 100
      }
      // Decoding follows the same per-position xor scheme as the other files, but with this file's
      // own masks and keys.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
