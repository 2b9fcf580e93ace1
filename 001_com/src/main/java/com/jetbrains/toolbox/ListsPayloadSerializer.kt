/*
 * Converts RegisterUiFusGroups to and from a two-element structure whose fields are both lists of
 * strings. The serial name and element names are rebuilt from an encoded table when the object
 * initialises, and the descriptor built from them is shared by serialize, deserialize and
 * childSerializers. Writing delegates to RegisterUiFusGroups.writeSelf. Reading gathers both lists
 * plus a bitmask of the elements seen and passes them to the RegisterUiFusGroups constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
public object ListsPayloadSerializer : GeneratedSerializer<RegisterUiFusGroups> {

  /**
   * Declared before the init block, so the names are ready when the descriptor is built.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor

  init {
    // The structure's serial name is strings[1]. Element 0 is named strings[5] and element 1 is
    // strings[0]; neither element is marked optional.
    val serialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2)
    serialDescriptor.addElement(strings[5], false)
    serialDescriptor.addElement(strings[0], false)
    descriptor = serialDescriptor
  }

  override fun serialize(encoder: Encoder, value: RegisterUiFusGroups) {
    val desc = descriptor
    val output = encoder.beginStructure(desc)
    RegisterUiFusGroups.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): RegisterUiFusGroups {
    val cache = EncodableBase.stringCache
    val desc = descriptor
    // Bitmask of decoded elements: bit 1 for element 0, bit 2 for element 1. Reading only element
    // 0 leaves it at 1, and reading both gives 3.
    var index = 0
    var first: List<String>? = null
    var second: List<String>? = null
    val input = decoder.beginStructure(desc)
    run {
      // In sequential mode both lists are read in index order without asking for element indices,
      // and Int.MAX_VALUE marks every element as present.
      if (input.decodeSequentially()) {
        first = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer))
        second = input.decodeSerializableElement(desc, 1, ArrayListSerializer(StringSerializer))
        index = Int.MAX_VALUE
        // Without a cache the sequentially read values are final
        if (cache == null) return@run
      }
      mainLoop@
      while (true) {
        // Returns -1 once the structure has no more elements, which ends the loop.
        val decodeIndex = input.decodeElementIndex(desc)
        when (decodeIndex) {
          -1 -> break@mainLoop
          0 -> {
            // The earlier value is passed in so the list serializer can merge into it if the
            // element appears again.
            first = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer), first)
            index = index or 1
            if (cache == null) {
              continue@mainLoop
            }
          }
          1 -> {}
          else -> throw UnknownFieldException(decodeIndex)
        }
        // Reached for element 1, and also straight after element 0 when a cache is present.
        second = input.decodeSerializableElement(desc, 1, ArrayListSerializer(StringSerializer), second)
        index = index or 2
        if (cache != null) {
          break@mainLoop
        }
      }
    }
    input.endStructure(desc)
    // The bitmask goes first so the constructor can tell which fields were actually read.
    return RegisterUiFusGroups(index, first, second, null)
  }

  /**
   * Order must match the element indices in the descriptor.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
    arrayOf(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer))

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  // Serial names are stored as scrambled, length-prefixed segments
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    // The second segment is written from the slot after the last one the first segment filled.
    val count = decodeSegment(decoded, 0, "", 6, 2)
    decodeSegment(decoded, count, "", 7, 56)
    return decoded as Array<String>
  }

  /**
   * Splits one segment into names and returns the next free slot. The first name uses firstLength.
   * After that, each name is preceded by a character whose code is its length, so a character with
   * code 5 means the next 5 characters form one name.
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
    // Only single-character names get this extra xor before unscrambling.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x18).toChar()
    }
    return chars
  }

  private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The salt cycles with the character position, so positions 0 and 7 use the same salt.
      val salt = when (i % 7) {
        0 -> 52
        1 -> 94
        2 -> 54
        3 -> 97
        4 -> 85
        5 -> 36
        else -> 24
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    // Interning makes equal names share one String instance.
    return String(chars).intern()
  }
}
