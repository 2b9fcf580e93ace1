/*
 * Sets ten string constants when the companion object initializes. It decodes two length-prefixed
 * batches into one ten-slot array, then copies slots into the named fields. decodeChunks splits
 * each batch, toXorChars prepares each chunk and decodeString XORs it with a key that depends on
 * position.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Kind of additional link.
 */
class ProductOverviewAdditionalLinkType {
  companion object {
    @JvmField val HOMEPAGE: String
    @JvmField val DOCUMENTATION: String
    @JvmField val BLOG: String
    @JvmField val SLACK: String
    @JvmField val TWITTER: String
    @JvmField val YOUTUBE: String
    @JvmField val FEEDBACK: String
    @JvmField val ISSUE_TRACKER: String
    @JvmField val WHATS_NEW: String
    @JvmField val OTHER: String

    init {
      val decoded = Array(10) { "" }
      val count = decodeChunks(decoded, 0, "", 104, 7)
      // This batch starts at the index the first batch returned, so its slots follow on without
      // overlap.
      decodeChunks(decoded, count, "", 88, 13)
      // Slots are in decode order, not declaration order, and each field takes one fixed slot.
      TWITTER = decoded[0]
      YOUTUBE = decoded[3]
      ISSUE_TRACKER = decoded[9]
      BLOG = decoded[2]
      SLACK = decoded[1]
      OTHER = decoded[4]
      HOMEPAGE = decoded[6]
      WHATS_NEW = decoded[7]
      DOCUMENTATION = decoded[8]
      FEEDBACK = decoded[5]
    }

    /**
     * Decodes the chunks of [data] into [target] from [start] on; every chunk after the first
     * is preceded by a char holding its length. Returns the next free index.
     */
    private fun decodeChunks(target: Array<String>, start: Int, data: String, key: Int, firstLength: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        target[index++] = decodeString(key, data.substring(pos, pos + length).toXorChars())
        pos += length
        // After each chunk, the next char holds the next chunk's length. For example, with
        // firstLength 7, chars 0 to 6 form the first chunk, char 7 is a length, and the next chunk
        // starts at 8.
        if (pos >= data.length) return index
        length = data[pos].code
        pos++
      }
    }

    private fun decodeString(k: Int, data: CharArray): String {
      for (i in data.indices) {
        // The key char mixes k with a constant picked by i % 7. With k 104 and i 0 it is 104 xor 5
        // = 109.
        val keyChar = (k xor when (i % 7) {
          0 -> 0x05
          1 -> 0x29
          2 -> 0x45
          3 -> 0x22
          4 -> 0x2d
          5 -> 0x34
          else -> 0x20
        }).toChar()
        data[i] = (keyChar.code xor data[i].code).toChar()
      }
      return String(data).intern()
    }

    private fun String.toXorChars(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        val key = chars[0].code
        chars[0] = (key xor 32).toChar()
      }
      return chars
    }
  }
}
