/*
 * Converts SaveStorage to and from a structure of three nullable elements: a JSON object, a string
 * and a JSON element. The init block fills a seven-entry string table, then builds the descriptor
 * from it. Unlike the request serializers, this one adds its elements with true and reads them
 * with nullable decoders, so null values decode without error. deserialize gathers the elements
 * and a seen bitmask for the constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonElement
import c.b.e.JsonElementSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object SaveStorageSerializer : GeneratedSerializer<SaveStorage> {
  override val descriptor: SerialDescriptor
  private val strings: Array<String>

  init {
    strings = Array<String>(7) { "" }
    val count = decodeChunk("", 11, 98, strings, 0)
    // The second chunk continues from the count the first returns, so all seven table slots form
    // one sequence.
    decodeChunk("", 7, 119, strings, count)
    // The three addElement calls fix indices 0, 1 and 2, which must line up with the order of
    // childSerializers.
    descriptor = PluginGeneratedSerialDescriptor(strings[0], this, 3).apply {
      addElement(strings[6], true)
      addElement(strings[4], true)
      addElement(strings[2], true)
    }
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    JsonObjectSerializer.nullable,
    StringSerializer.nullable,
    JsonElementSerializer.nullable
  )

  override fun serialize(encoder: Encoder, value: SaveStorage) {
    val composite = encoder.beginStructure(descriptor)
    SaveStorage.writeSelf(value, composite, this.descriptor)
    composite.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SaveStorage {
    var seen = 0
    var data: JsonObject? = null
    val masker = BuildFlags.defaultMask()
    var text: String? = null
    var element: JsonElement? = null
    val dcmp = decoder.beginStructure(descriptor)
    var done = false
    // A sequential read takes all three elements in order and sets all seen bits; the loop still
    // runs afterwards unless the mask is zero.
    if (dcmp.decodeSequentially()) {
      data = dcmp.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer)
      text = dcmp.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
      element = dcmp.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer)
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
          // Each nullable decode gets the element's earlier value, which may be null, as its
          // previous value.
          data = dcmp.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer, data)
          // Bits 1, 2 and 4 stand for elements 0, 1 and 2; with a zero mask, indices 0 and 2 give
          // seen equal to 5.
          seen = seen or 1
          if (masker == 0) continue@loop
        }
        if (index <= 1) {
          text = dcmp.decodeNullableSerializableElement(descriptor, 1, StringSerializer, text)
          seen = seen or 2
          if (masker == 0) continue@loop
        }
        element = dcmp.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer, element)
        seen = seen or 4
        // With a zero mask the loop ends only when the decoder returns -1.
        if (masker != 0) break@loop
      }
    }
    dcmp.endStructure(descriptor)
    return SaveStorage(seen, data, text, element, null)
  }

  // The first entry's length is given; every later entry is preceded by a length character.
  private fun decodeChunk(data: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    val end = data.length
    do {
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
    // Only an entry of length one gets this XOR on its single character.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x32).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // Each character is XORed with the key XOR a salt picked by i % 7, so index 7 reuses the
      // salt of index 0, and the result is interned.
      val salt = when (i % 7) {
        0 -> 63
        1 -> 4
        2 -> 86
        3 -> 48
        4 -> 110
        5 -> 81
        else -> 50
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

}
