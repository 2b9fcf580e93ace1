/*
 * Pairs a GroupInfo with a list of chunks and compares and hashes by both fields. It renders them
 * through a four-entry string table that the companion decodes from two packed segments on class
 * load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk

data class ItemGroup(val info: GroupInfo, val items: List<Chunk>) {

  /**
   * Adds each chunk's size into a Long, so an empty list gives 0. When Message.descriptors is
   * non-null, the loop stops after the first chunk.
   */
  fun totalSize(): Long {
    var s = 0L
    val descriptors = Message.descriptors
    val descriptorsRef = descriptors
    for (chunk in items) {
      s += chunk.size
      if (descriptorsRef != null){
        break
      }
    }
    return s
  }

  override fun toString(): String {
    return "${strings[0]}${info}${strings[3]}${items}"
  }

  override fun hashCode(): Int {
    // Combines the two field hashes with the factor 31 over the same fields equals compares, so
    // equal groups hash alike.
    var result = info.hashCode()
    result = result * 31 + items.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    else if (other !is ItemGroup) return false
    return info == other.info && items == other.items
  }

  companion object {
    private val strings: Array<String> = Array(4) { "" }

    private fun splitChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 117).toChar()
      }
      return chars
    }

    // XORs each char with the seed and a key picked by position
    private fun decodeString(decodeIndex: Int, chars: CharArray): String {
      val length = chars.size
      var index = 0
      while ((length > index)) {
        val ch = chars[index]
        val key = when (index % 7) {
          0 -> 86
          1 -> 56
          2 -> 66
          3 -> 122
          4 -> 84
          5 -> 48
          else -> 117
        }
        // For seed 26 at index 0 the mask is 26 xor 86 = 76.
        val decoded: Int = ch.code xor (decodeIndex xor key)
        chars[index] = decoded.toChar()
        index++
      }
      return String(chars).intern()
    }

    init {
      // Decodes the string table from two packed segments
      var i = 0
      var s = ""
      var length = s.length
      var chunkLength = '\u001e'
      var pos = -1
      l1@while (true) {
        // Chunks in the first segment, which starts with length 30, all use seed 26, since
        // continue@l1 resets it on each pass.
        var seed = 26
        pos++
        var chunk = s.substring(pos, pos + chunkLength.code)
        var j = -1
        while (true) {
          val decoded = decodeString(seed, splitChars(chunk))
          when (j) {
            0 -> {
              strings[i++] = decoded
              pos += chunkLength.code
              if (pos >= length) {
                break@l1
              }
              chunkLength = s[pos]
            }
            else -> {
              strings[i++] = decoded
              pos += chunkLength.code
              if (pos < length) {
                chunkLength = s[pos]
                continue@l1
              } else {
                s = ""
                length = s.length
                chunkLength = '\b'
                pos = -1
              }
            }
          }
          // Runs only after the first segment ends. Every chunk of the second segment, starting at
          // length 8, then decodes with seed 31 until break@l1.
          seed = 31
          pos++
          chunk = s.substring(pos, pos + chunkLength.code)
          j = 0
        }
      }
    }
  }
}
