/*
 * Converts SaveSettingsRequest to and from a structure with a single ConfigState element, which
 * RecordSerializer2 handles. The init block fills a string table first and then names the
 * descriptor and its element from it. serialize delegates to the type's write call between begin
 * and end structure. deserialize returns the decoded settings with a bitmask of which elements
 * were seen.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

object SaveSettingsRequestSerializer : GeneratedSerializer<SaveSettingsRequest> {
  override val descriptor: SerialDescriptor
  private val strings: Array<String>

  init {
    strings = Array<String>(5) { "" }
    val count = decodeChunk("", 8, 70, strings, 0)
    // The count from the first chunk is the second chunk's starting index.
    decodeChunk("", 5, 101, strings, count)
    descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
      addElement(strings[0], false)
    }
  }

  /**
   * This must stay the serializer used for element 0 in deserialize.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    RecordSerializer2
  )

  override fun serialize(encoder: Encoder, value: SaveSettingsRequest) {
    val composite = encoder.beginStructure(descriptor)
    SaveSettingsRequest.write(value, composite, this.descriptor)
    composite.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SaveSettingsRequest {
    val masker = BuildFlags.defaultMask()
    var seen = 0
    var settings: ConfigState? = null
    val dcmp = decoder.beginStructure(descriptor)
    var done = false
    // When decoding is sequential, the element is read once and seen becomes Int.MAX_VALUE; the
    // loop is skipped only when the mask is zero.
    if (dcmp.decodeSequentially()) {
      settings = dcmp.decodeSerializableElement(descriptor, 0, RecordSerializer2)
      seen = Int.MAX_VALUE
      done = masker == 0
    }
    if (!done) {
      loop@ while (true) {
        when (val index = dcmp.decodeElementIndex(descriptor)) {
          -1 -> break@loop
          0 -> {
            // The previously decoded settings are passed as the prior value, so a repeated index 0
            // goes through the same decode with that value.
            settings = dcmp.decodeSerializableElement(descriptor, 0, RecordSerializer2, settings)
            seen = seen or 1
            // A non-zero mask ends reading after the first element; a zero mask loops until the
            // decoder returns -1.
            if (masker != 0) break@loop
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    dcmp.endStructure(descriptor)
    return SaveSettingsRequest(seen, settings, null)
  }

  // The first entry's length is given; every later entry is preceded by a length character.
  private fun decodeChunk(data: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    val end = data.length
    do {
      // The increment skips the length character that comes before every entry after the first.
      position++
      target[count++] = decrypt(key, prepare(data.substring(position, position + length)))
      position += length
      if (position < end) {
        length = data[position].code
      }
    } while (position < end)
    return count
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-character entries are XORed here before decrypt.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // Salt index i % 7 makes the pattern repeat every seven characters.
      val salt = when (i % 7) {
        0 -> 5
        1 -> 52
        2 -> 116
        3 -> 120
        4 -> 2
        5 -> 79
        else -> 106
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

}
