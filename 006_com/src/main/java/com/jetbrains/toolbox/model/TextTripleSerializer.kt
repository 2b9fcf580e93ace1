/*
 * Serializes TextTriple as a structure of three strings. In the descriptor, field 0 is required
 * and fields 1 and 2 are optional. Writing is delegated to TextTriple.writeSelf inside one
 * structure. Reading fills three nullable locals and a bitmask of the fields seen, then passes
 * both to the TextTriple constructor. The serial names come from a strings array built once at
 * initialization, by splitting encoded segments and unmasking each chunk with a position-dependent
 * XOR.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
object TextTripleSerializer : GeneratedSerializer<TextTriple> {
  /** Serial names, stored as encoded segments and decoded once on first use. */
  private val strings: Array<String> = buildList {
    decodeSegment("", 2, 127, this)
    decodeSegment("", 5, 70, this)
  }.toTypedArray()

  /**
   * Element indexes 0 to 2 here must match the indexes used in deserialize and the order returned
   * by childSerializers.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 3).apply {
    addElement(strings[0], false)
    addElement(strings[4], true)
    addElement(strings[2], true)
  }

  override fun serialize(encoder: Encoder, value: TextTriple) {
    val compositeEncoder = encoder.beginStructure(descriptor)
    TextTriple.writeSelf(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): TextTriple {
    var bitMask = 0
    var first: kotlin.String? = null
    var second: kotlin.String? = null
    var third: kotlin.String? = null
    var input = decoder.beginStructure(descriptor)
    // In sequential mode the decoder supplies every element in order, so all three are read
    // directly and every mask bit is set.
    if (input.decodeSequentially()) {
      first = input.decodeStringElement(descriptor, 0)
      second = input.decodeStringElement(descriptor, 1)
      third = input.decodeStringElement(descriptor, 2)
      bitMask = Int.MAX_VALUE
    }
    else {
      loop@ while (true) {
        // A value of -1 is the decoder's end-of-structure signal. Each known index sets its own
        // bit, so input that holds only fields 0 and 2 ends with mask 1 or 4 = 5.
        when(val element = input.decodeElementIndex(descriptor)) {
          -1 -> break@loop
          0 -> {
            first = input.decodeStringElement(descriptor, 0)
            bitMask = bitMask or 1
          }
          1 -> {
            second = input.decodeStringElement(descriptor, 1)
            bitMask = bitMask or 2
          }
          2 -> {
            third = input.decodeStringElement(descriptor, 2)
            bitMask = bitMask or 4
          }
          else -> throw UnknownFieldException(element)
        }
      }
    }
    // The structure begun above must be closed before the object is built.
    input.endStructure(descriptor)
    return TextTriple(bitMask, first, second, third, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(StringSerializer, StringSerializer, StringSerializer)
  }

  /** Splits [data] into chunks; each chunk after the first is preceded by a char holding its length. */
  private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var index = 0
    while (true) {
      out.add(decrypt(key, data.substring(index, index + length)))
      index += length
      if (index >= data.length) {
        return
      }
      length = data[index].code
      index++
    }
  }

  private fun decrypt(key: Int, text: String): String {
    val chars = text.toCharArray()
    // A one-char text is XORed once here and again in the loop below.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x68).toChar()
    }
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 106
        1 -> 75
        2 -> 61
        3 -> 71
        4 -> 10
        5 -> 34
        else -> 104
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
