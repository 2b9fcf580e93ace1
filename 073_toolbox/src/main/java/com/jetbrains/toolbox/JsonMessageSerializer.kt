/*
 * Converts InstallFeedjet to and from a one-element structure whose only element is a JsonObject
 * handled by JsonObjectSerializer. The descriptor is built once from names held in STRING_TABLE
 * and is shared by serialize, deserialize and InstallFeedjet.write$Self. Deserialization returns
 * the payload, a bitmask of what was read and a trailing null to the InstallFeedjet constructor.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.HIDDEN
)
public object JsonMessageSerializer : GeneratedSerializer<InstallFeedjet> {
  // Unpacked from two length-prefixed, xor-masked chunks, each with its own key.
  private val STRING_TABLE: Array<String> = run {
    // This uses the same length-prefix scheme with five slots. A separator char with code 4 would
    // make the following chunk four chars long.
    val table = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var key = 124
    var length = 14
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
        length = 4
        index = 0
      } else {
        break
      }
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  /**
   * The serial name comes from slot 0 and the single element name from slot 3. The element count
   * is 1, and the element is required.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
    STRING_TABLE[0],
    this,
    1
  ).apply {
    this.addElement(STRING_TABLE[3], false)
  }

  override fun serialize(encoder: Encoder, value: InstallFeedjet) {
    val descriptor: SerialDescriptor = this.descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    InstallFeedjet.`write$Self`(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): InstallFeedjet {
    val marker: String? = FlowMarker.current()
    val descriptor: SerialDescriptor = this.descriptor
    var seen: Int = 0
    // payload starts as null. On the index path it is passed to decodeSerializableElement as the
    // previous value, so a repeated index 0 gives the decoder the object read before.
    var payload: JsonObject? = null
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    var finished = false
    // The sequential path reads element 0 once and marks every bit with Int.MAX_VALUE. With a null
    // marker, the index loop below still runs afterwards.
    if (input.decodeSequentially()) {
      payload = input.decodeSerializableElement(descriptor, 0, JsonObjectSerializer)
      seen = Int.MAX_VALUE
      finished = marker != null
    }
    if (!finished) {
      // Without the flow marker the loop stops after the first decoded element.
      loop@ while (true) {
        // An index of -1 ends the structure, and any index other than 0 throws
        // UnknownFieldException.
        val index: Int = input.decodeElementIndex(descriptor)
        when (index) {
          -1 -> break@loop
          0 -> Unit
          else -> throw UnknownFieldException(index)
        }
        payload = input.decodeSerializableElement(descriptor, 0, JsonObjectSerializer, payload)
        // Bit 1 records that element 0 was read. With a marker, one index-0 read followed by -1
        // returns seen = 1.
        seen = seen or 1
        if (marker == null) break@loop
      }
    }
    // Reached on every path that does not throw, after either way of reading.
    input.endStructure(descriptor)
    return InstallFeedjet(seen, payload, null)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * This single entry matches element 0.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(JsonObjectSerializer)

  /**
   * Only a one-char chunk is changed, by xoring its char with 51; longer chunks are returned
   * unchanged.
   */
  private fun toMaskedChars(text: String): CharArray {
    val charArray = text.toCharArray()
    if (charArray.size < 2) {
      charArray[0] = (charArray[0].code xor 51).toChar()
    }
    return charArray
  }

  /**
   * The seven masks repeat by position mod 7 and are combined with the key. With key 124, position
   * 0 uses 124 xor 99 = 31. The result is interned.
   */
  private fun decryptChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
      val mask = when (position % 7) {
        0 -> 99
        1 -> 48
        2 -> 34
        3 -> 81
        4 -> 2
        5 -> 50
        else -> 51
      }
      chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
