/*
 * Writes and reads AuthInfo values as integer ordinals. serialize hands value.ordinal to the
 * encoder, and deserialize reads an integer back and picks the constant at that position in
 * AuthInfo.values(), so the pair round-trips only while the declaration order of AuthInfo stays
 * the same. The names passed while building the descriptor come from a string table decoded when
 * the object initializes.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H6
import c.b.d.HJ

object LoginModeSerializer : HJ<AuthInfo> {
  /**
   * Declared before descriptor because property initializers run top to bottom and descriptor
   * reads from this table.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: GB =
    H6(strings[4], 3).apply {
      a(strings[0], false)
      a(strings[5], false)
      a(strings[3], false)
    }

  override fun a() = emptyArray<Gj<*>>()

  override fun serialize(encoder: Hf, value: AuthInfo) =
    encoder.b(descriptor, value.ordinal)

  override fun deserialize(decoder: Hd) =
    AuthInfo.values()[decoder.d(descriptor)]

  // Builds the string table from two encrypted segments of length-prefixed chunks, each segment with its own key.
  private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(7)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 3
    var offset = -1
    var key = 64
    var lastSegment = false
    while (true) {
      offset++
      table[count++] = decode(key, mask(data.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < length) {
        chunkLength = data[offset].code
        continue
      }
      if (lastSegment) break
      data = ""
      length = data.length
      chunkLength = 7
      offset = -1
      key = 96
      lastSegment = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun mask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt =
        when (i % 7) {
          0 -> 11
          1 -> 40
          2 -> 100
          3 -> 38
          4 -> 35
          5 -> 56
          else -> 4
        }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
