/*
 * Converts RenameApplication to and from a structure of three string elements. The serial name and
 * element names are rebuilt from an encoded table when the object initialises, and serialize,
 * deserialize and childSerializers all share the descriptor built from them. Writing delegates to
 * RenameApplication.writeSelf. Reading collects the three strings and a bitmask of the elements
 * seen, then passes them to the RenameApplication constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
public object StringTripleSerializer : GeneratedSerializer<RenameApplication> {

  /**
   * Must be initialised before the init block, because the descriptor is built from these names.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor

  init {
    // The serial name is strings[3], and elements 0, 1 and 2 take strings[2], strings[1] and
    // strings[0], so the names are assigned in reverse order. None of them is optional.
    val serialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3)
    serialDescriptor.addElement(strings[2], false)
    serialDescriptor.addElement(strings[1], false)
    serialDescriptor.addElement(strings[0], false)
    descriptor = serialDescriptor
  }

  override fun serialize(encoder: Encoder, value: RenameApplication) {
    val desc = descriptor
    val output = encoder.beginStructure(desc)
    RenameApplication.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): RenameApplication {
    val cache = EncodableBase.stringCache
    val desc = descriptor
    // Bitmask of decoded elements: 1, 2 and 4 stand for elements 0, 1 and 2. Reading elements 0
    // and 2 gives 5.
    var index = 0
    var first: String? = null
    var second: String? = null
    var third: String? = null
    val input = decoder.beginStructure(desc)
    run {
      if (input.decodeSequentially()) {
        first = input.decodeStringElement(desc, 0)
        second = input.decodeStringElement(desc, 1)
        third = input.decodeStringElement(desc, 2)
        // Sequential mode reads all three strings in index order, and Int.MAX_VALUE flags every
        // element as present.
        index = Int.MAX_VALUE
        // Without a cache the sequentially read values are final
        if (cache == null) return@run
      }
      mainLoop@
      while (true) {
        val decodeIndex = input.decodeElementIndex(desc)
        // Set for element 2 so the read of element 1 below is skipped and control goes straight to
        // element 2.
        var modifyIndex = false
        when (decodeIndex) {
          -1 -> break@mainLoop
          0 -> {
            first = input.decodeStringElement(desc, 0)
            index = index or 1
            if (cache == null) {
              continue@mainLoop
            }
          }
          1 -> {}
          2 -> modifyIndex = true
          else -> throw UnknownFieldException(decodeIndex)
        }
        // Reached for element 1, and also after element 0 when a cache is present.
        if (!modifyIndex) {
          second = input.decodeStringElement(desc, 1)
          index = index or 2
          if (cache == null) {
            continue@mainLoop
          }
        }
        // Element 2 ends the loop only when a cache is present. Without one, the loop keeps
        // reading until decodeElementIndex returns -1.
        third = input.decodeStringElement(desc, 2)
        index = index or 4
        if (cache != null) {
          break@mainLoop
        }
      }
    }
    input.endStructure(desc)
    // The bitmask is passed first, ahead of the three strings.
    return RenameApplication(index, first, second, third, null)
  }

  /**
   * The order of these serializers follows element indices 0 to 2.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer)

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  // Serial names are stored as scrambled, length-prefixed segments
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(7)
    // The second segment continues filling from the slot the first segment left free.
    val count = decodeSegment(decoded, 0, "", 4, 36)
    decodeSegment(decoded, count, "", 7, 84)
    return decoded as Array<String>
  }

  /**
   * Each name after the first is preceded by a character whose code is its length. The method
   * returns how many slots are filled once the segment is used up.
   */
  private fun decodeSegment(out: Array<String?>, start: Int, segment: String, firstLength: Int, key: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      out[count++] = unscramble(key, toMaskedChars(segment.substring(pos, pos + length)))
      pos += length
      if (pos >= segment.length) {
        return count
      }
      length = segment[pos].code
      pos++
    }
  }

  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    // An extra xor is applied only to names that are one character long.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x4d).toChar()
    }
    return chars
  }

  private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // Each character is xored with the key combined with a salt chosen by its position modulo 7.
      val salt = when (i % 7) {
        0 -> 113
        1 -> 29
        2 -> 67
        3 -> 57
        4 -> 22
        5 -> 93
        else -> 77
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
