/*
 * Converts InstallApplication to and from a structure of two String elements. The descriptor is
 * built once from names held in STRING_TABLE and is shared by serialize, deserialize and
 * InstallApplication.write$Self. Deserialization gathers both strings and a bitmask of the indices
 * it read, then passes them with a trailing null to the InstallApplication constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.CompositeEncoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.HIDDEN
)
public object StringPairMessageSerializer : GeneratedSerializer<InstallApplication> {
  // Unpacked from two length-prefixed, xor-masked chunks, each with its own key.
  private val STRING_TABLE: Array<String> = run {
    // This uses the same length-prefix scheme with six slots. A separator char with code 18 would
    // make the following chunk eighteen chars long.
    val table = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var key = 20
    var length = 7
    var index = 0
    var secondPart = false
    while (true) {
      table[count++] = decryptChars(key, toMaskedChars(packed.substring(index, index + length)))
      index += length
      if (index < packed.length) {
        length = packed[index].code
        index++
      } else if (!secondPart) {
        secondPart = true
        packed = ""
        key = 122
        length = 18
        index = 0
      } else {
        break
      }
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  /**
   * The serial name comes from slot 4 and the element names from slots 1 and 3. The element count
   * is 2, and both elements are required.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    STRING_TABLE[4],
    this,
    2
  ).apply {
    this.addElement(STRING_TABLE[1], false)
    this.addElement(STRING_TABLE[3], false)
  }

  override fun serialize(encoder: Encoder, value: InstallApplication) {
    val descriptor: SerialDescriptor = this.descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    InstallApplication.`write$Self`(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): InstallApplication {
    val descriptor: SerialDescriptor = this.descriptor
    // Bit 1 of seen marks element 0 and bit 2 marks element 1. The sequential path sets every bit
    // with Int.MAX_VALUE.
    var seen: Int = 0
    var first: String? = null
    val marker: String? = FlowMarker.current()
    var second: String? = null
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    var finished = false
    // Sequential mode reads both strings in order. When marker is null, the index loop below still
    // runs afterwards.
    if (input.decodeSequentially()) {
      first = input.decodeStringElement(descriptor, 0)
      second = input.decodeStringElement(descriptor, 1)
      seen = Int.MAX_VALUE
      finished = marker != null
    }
    if (!finished) {
      // Without the flow marker each decoded element falls through to the next one.
      loop@ while (true) {
        // An index of -1 ends the structure, and any index other than 0 or 1 throws
        // UnknownFieldException.
        val index: Int = input.decodeElementIndex(descriptor)
        when (index) {
          -1 -> break@loop
          0, 1 -> Unit
          else -> throw UnknownFieldException(index)
        }
        // With a null marker, index 0 reads both strings, giving seen 1 and then 3, and breaks.
        // Index 1 reads only second and gives seen 2. With a marker, each index reads only its own
        // element and the loop continues.
        if (index == 0) {
          first = input.decodeStringElement(descriptor, 0)
          seen = seen or 1
          if (marker != null) continue@loop
        }
        second = input.decodeStringElement(descriptor, 1)
        seen = seen or 2
        if (marker == null) break@loop
      }
    }
    // Reached on every path that does not throw. Any string that was never read stays null.
    input.endStructure(descriptor)
    return InstallApplication(seen, first, second, null)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * The two StringSerializer entries match elements 0 and 1.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
      StringSerializer, StringSerializer)

  /**
   * Only a one-char chunk is changed, by xoring its char with 103; longer chunks are returned
   * unchanged.
   */
  private fun toMaskedChars(text: String): CharArray {
    val charArray = text.toCharArray()
    if (charArray.size < 2) {
      charArray[0] = (charArray[0].code xor 103).toChar()
    }
    return charArray
  }

  /**
   * The seven masks repeat by position mod 7 and are combined with the key. With key 20, position
   * 0 uses 20 xor 101 = 113. The result is interned, so equal strings share one instance.
   */
  private fun decryptChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
      val mask = when (position % 7) {
        0 -> 101
        1 -> 89
        2 -> 86
        3 -> 15
        4 -> 67
        5 -> 90
        else -> 103
      }
      chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
