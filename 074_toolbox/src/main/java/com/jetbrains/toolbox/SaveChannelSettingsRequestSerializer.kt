/*
 * Converts SaveChannelSettingsRequest to and from a structure of two strings and a JSON object.
 * The init block fills a seven-entry string table through decodeChunk, prepare and decrypt, and
 * only then names the descriptor and its elements from it. serialize wraps the type's own write
 * call in beginStructure and endStructure. deserialize collects the elements and a bitmask of
 * those it read, then passes both to the constructor.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object SaveChannelSettingsRequestSerializer : GeneratedSerializer<SaveChannelSettingsRequest> {
  override val descriptor: SerialDescriptor
  private val strings: Array<String>

  init {
    strings = Array<String>(7) { "" }
    // The count returned here is where the second chunk starts, so both chunks fill one table
    // without gaps.
    val count = decodeChunk("", 8, 109, strings, 0)
    decodeChunk("", 5, 10, strings, count)
    // The element count of 3 must match the addElement calls, whose order fixes indices 0 to 2 in
    // childSerializers and deserialize.
    descriptor = PluginGeneratedSerialDescriptor(strings[6], this, 3).apply {
      addElement(strings[2], false)
      addElement(strings[3], false)
      addElement(strings[0], false)
    }
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    StringSerializer,
    JsonObjectSerializer
  )

  override fun serialize(encoder: Encoder, value: SaveChannelSettingsRequest) {
    val composite = encoder.beginStructure(descriptor)
    SaveChannelSettingsRequest.write(value, composite, this.descriptor)
    composite.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SaveChannelSettingsRequest {
    var seen = 0
    val masker = BuildFlags.defaultMask()
    var first: String? = null
    var second: String? = null
    var payload: JsonObject? = null
    val dcmp = decoder.beginStructure(descriptor)
    var done = false
    // A sequential read takes all three elements in order and sets every seen bit; the index loop
    // is skipped only when the mask is zero.
    if (dcmp.decodeSequentially()) {
      first = dcmp.decodeStringElement(descriptor, 0)
      second = dcmp.decodeStringElement(descriptor, 1)
      payload = dcmp.decodeSerializableElement(descriptor, 2, JsonObjectSerializer)
      seen = Int.MAX_VALUE
      done = masker == 0
    }
    if (!done) {
      loop@ while (true) {
        val index = dcmp.decodeElementIndex(descriptor)
        when (index) {
          -1 -> break@loop
          0, 1, 2 -> {}
          else -> throw UnknownFieldException(index)
        }
        // With a non-zero mask an element read falls through to the following ones and ends the loop.
        if (index == 0) {
          first = dcmp.decodeStringElement(descriptor, 0)
          // Bits 1, 2 and 4 mark elements 0, 1 and 2; with a zero mask, a stream holding only
          // index 1 leaves seen at 2.
          seen = seen or 1
          if (masker == 0) continue@loop
        }
        if (index <= 1) {
          second = dcmp.decodeStringElement(descriptor, 1)
          seen = seen or 2
          if (masker == 0) continue@loop
        }
        payload = dcmp.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, payload)
        seen = seen or 4
        if (masker != 0) break@loop
      }
    }
    dcmp.endStructure(descriptor)
    return SaveChannelSettingsRequest(seen, first, second, payload, null)
  }

  // The first entry's length is given; every later entry is preceded by a length character.
  private fun decodeChunk(data: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    val end = data.length
    do {
      // Starting at -1 puts the first entry at 0 and later steps past each length character: with
      // a first length of 3, chars 0 to 2 form the entry, char 3 gives the next length, and
      // reading resumes at 4.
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
    // Only a single-character entry gets this extra XOR; longer entries pass through unchanged.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x16).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The salt repeats every seven characters, so index 9 uses the salt for 9 % 7 = 2.
      val salt = when (i % 7) {
        0 -> 75
        1 -> 29
        2 -> 43
        3 -> 73
        4 -> 35
        5 -> 85
        else -> 22
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

}
