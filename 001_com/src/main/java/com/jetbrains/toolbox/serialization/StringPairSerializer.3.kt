/*
 * Reads and writes StringPair as a two-element structure: element 0 is required and element 1 is
 * optional. Writing opens a structure and hands the field writes to StringPair.writeSelf. Reading
 * collects each element in a local, records which ones arrived in a bitmask, and passes both to
 * the StringPair constructor, which checks for the required element. Element names come from a
 * private string table built when the object initializes.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object StringPairSerializer : GeneratedSerializer<StringPair> {
  /**
   * Must come before descriptor, which reads it during the same initialization.
   */
  private val strings: Array<String> = decodeStringTable()

  /**
   * The element order sets indices 0 and 1, which writeSelf and deserialize both use as fixed
   * numbers.
   */
  override val descriptor: SerialDescriptor =
      buildClassSerialDescriptor(strings[0]) {
        element<String>(strings[4])
        element<String>(strings[3], isOptional = true)
      }

  /**
   * Listed in the same order as the descriptor elements.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(String.serializer(), String.serializer())

  override fun serialize(encoder: Encoder, value: StringPair) {
    // beginStructure and endStructure must bracket writeSelf, or the format sees an unfinished
    // structure.
    val compositeOutput = encoder.beginStructure(descriptor)
    StringPair.writeSelf(value, compositeOutput, descriptor)
    compositeOutput.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): StringPair {
    var bitMask0 = 0
    var local1: String? = null
    var local2: String? = null

    val compositeInput = decoder.beginStructure(descriptor)
    // In sequential mode the format supplies elements in order without indices; 0x7fffffff sets
    // every bit, so the constructor keeps both values.
    if (compositeInput.decodeSequentially()) {
      local1 = compositeInput.decodeStringElement(descriptor, 0)
      local2 = compositeInput.decodeStringElement(descriptor, 1)
      bitMask0 = 0x7fffffff
    } else {
      while (true) {
        // Otherwise indices come in any order until DECODE_DONE; a repeated index overwrites the
        // earlier value, and an unknown index throws.
        when (val index = compositeInput.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            local1 = compositeInput.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0b1
          }

          1 -> {
            local2 = compositeInput.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0b10
          }

          else -> throw UnknownFieldException(index)
        }
      }
    }
    compositeInput.endStructure(descriptor)
    // If element 0 never arrived, bit 0 is clear and the constructor throws MissingFieldException.
    return StringPair(bitMask0, local1, local2)
  }

  // Unpacks the string table from two literals; every entry after the first of a literal is preceded by a char holding its length.
  private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var key = 78
    var entryLength = 26
    var position = -1
    var secondLiteral = false
    while (true) {
      position++
      table[count++] = unmask(key, flipSingle(packed.substring(position, position + entryLength)))
      position += entryLength
      if (position < packed.length) {
        // Each next entry's length is the code of the char that follows the current entry.
        entryLength = packed[position].code
        continue
      }
      if (secondLiteral) {
        break
      }
      secondLiteral = true
      packed = ""
      key = 37
      entryLength = 2
      position = -1
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun flipSingle(text: String): CharArray {
    val chars = text.toCharArray()
    // Only single-character slices get the extra XOR with 0x65.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x65).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Index 9 gives 9 % 7 = 2 and salt 40; with key 78 the mask is 78 xor 40 = 102.
      val salt = when (index % 7) {
        0 -> 18
        1 -> 51
        2 -> 40
        3 -> 89
        4 -> 95
        5 -> 63
        else -> 101
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interned, so equal strings from the table share one instance.
    return String(chars).intern()
  }
}
