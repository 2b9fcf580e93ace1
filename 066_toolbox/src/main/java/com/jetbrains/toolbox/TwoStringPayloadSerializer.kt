/*
 * Serializes and deserializes OpenUserVmOptionsFileMessage as a structure with two required string
 * elements. serialize delegates field output to OpenUserVmOptionsFileMessage.write. deserialize
 * fills both values and a seen-field mask, then passes them to the mask-taking constructor.
 * Whether ControlFlags.current() returns null decides when the decode loop stops, and in one case
 * it also decides whether element 1 is read without asking the decoder for its index. The
 * descriptor's names come from a string table that is decoded when the object initialises.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(expression = ""),
  level = DeprecationLevel.HIDDEN
)
object TwoStringPayloadSerializer : GeneratedSerializer<OpenUserVmOptionsFileMessage> {
  private val strings: Array<String> = decodeStrings()

  /**
   * Both elements are non-optional. Index 0 takes its name from strings[3] and index 1 from
   * strings[0], so table order differs from element order.
   */
  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor(strings[1], this, 2).also {
      it.addElement(strings[3], false)
      it.addElement(strings[0], false)
    }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, obj: OpenUserVmOptionsFileMessage) {
    val sc = descriptor
    val op = encoder.beginStructure(sc)
    OpenUserVmOptionsFileMessage.write(obj, op, sc)
    op.endStructure(sc)
  }

  override fun deserialize(decoder: Decoder): OpenUserVmOptionsFileMessage {
    // Only whether this is null is used; it decides when the loop ends.
    val array = ControlFlags.current()
    val descriptor = this.descriptor
    var inputEncoding: String? = null
    var message: String? = null
    var seen1 = 0
    val decoder1 = decoder.beginStructure(descriptor)
    // The element loop is left early depending on whether control flags are present
    var finished = false
    if (decoder1.decodeSequentially()) {
      inputEncoding = decoder1.decodeStringElement(descriptor, 0)
      message = decoder1.decodeStringElement(descriptor, 1)
      // Sequential mode reads both elements in order, so every bit of the mask is set.
      seen1 = Integer.MAX_VALUE
      finished = array == null
    }
    while (!finished) {
      when (val i = decoder1.decodeElementIndex(descriptor)) {
        CompositeDecoder.Companion.DECODE_DONE -> {
          finished = true
        }
        0 -> {
          inputEncoding = decoder1.decodeStringElement(descriptor, 0)
          seen1 = seen1 or 1
          // When flags are present, reading element 0 also reads element 1 at once, without asking
          // the decoder for the next index, and ends the loop. seen1 goes from 0 to 1 to 3.
          if (array != null) {
            message = decoder1.decodeStringElement(descriptor, 1)
            seen1 = seen1 or 2
            finished = true
          }
        }
        1 -> {
          message = decoder1.decodeStringElement(descriptor, 1)
          seen1 = seen1 or 2
          // Element 1 ends the loop only when flags are present. Without flags, decoding continues
          // until DECODE_DONE.
          finished = array != null
        }
        else -> throw UnknownFieldException(i)
      }
    }
    decoder1.endStructure(descriptor)
    // Absent elements are passed on as null values with their bits cleared in seen1; nothing here
    // rejects them.
    return OpenUserVmOptionsFileMessage(seen1, inputEncoding, message, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // One String serializer per element, in index order.
    return arrayOf(String.serializer(), String.serializer())
  }

  // Decrypts the string table: two segments of length-prefixed chunks, each with its own key
  private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(6)
    var count = 0
    // Six table entries are filled. Each segment starts with a 7-char chunk and has its own key.
    for ((data, firstLength, key) in listOf(Triple("", 7, 36), Triple("", 7, 11))) {
      var pos = 0
      var length = firstLength
      while (true) {
        table[count++] = decrypt(key, prepare(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        // Each later chunk's length is the code of the char just before it.
        length = data[pos].code
        pos++
      }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only one-character chunks get this XOR with 0x77.
      chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 126
        1 -> 44
        2 -> 55
        3 -> 27
        4 -> 84
        5 -> 33
        else -> 119
      }
      // For example, key 36 at index 0 uses 36 xor 126 = 90, and index 6 uses 36 xor 119.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
