/*
 * Holds a serializable first and last name, and toString joins them with two strings decoded once
 * when the companion object initializes. Two decodeChunks batches fill the nine-slot table. They
 * split length-prefixed data and XOR each char with a key built from the batch key and the
 * position modulo 7.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String) {
  override fun toString(): String {
    // Slot 0 comes before the first name, and slot 8 separates it from the last name.
    return "${decodedStrings[0]}$firstName${decodedStrings[8]}$lastName"
  }

  companion object {
    private val decodedStrings: Array<String?> = arrayOfNulls<String>(9).apply {
      val count = decodeChunks(this, 0, "", 117, 22)
      // The second batch continues at the index the first batch returned, and both batches
      // together must fit in nine slots.
      decodeChunks(this, count, "", 22, 4)
    }

    /**
     * Decodes the chunks of [data] into [target] from [start] on; every chunk after the first
     * is preceded by a char holding its length. Returns the next free index.
     */
    private fun decodeChunks(target: Array<String?>, start: Int, data: String, key: Int, firstLength: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        target[index++] = decodeString(key, data.substring(pos, pos + length).toXorChars())
        pos += length
        if (pos >= data.length) return index
        length = data[pos].code
        pos++
      }
    }

    private fun decodeString(k: Int, data: CharArray): String {
      for (i in data.indices) {
        // With k 117 and i 0, the key char is 117 xor 0x72 = 7.
        val keyChar = (k xor when (i % 7) {
          0 -> 0x72
          1 -> 0x6e
          2 -> 0x1b
          3 -> 0x37
          4 -> 0x6d
          5 -> 0x2f
          else -> 0x4d
        }).toChar()
        data[i] = (keyChar.code xor data[i].code).toChar()
      }
      return String(data).intern()
    }

    private fun String.toXorChars(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        val key = chars[0].code
        chars[0] = (key xor 0x4D).toChar()
      }
      return chars
    }
  }
}
