/*
 * Bundles an optional Channel, a ToolboxItem and an optional ItemGroup, with equality and hashing
 * over all three. describe and toString splice the fields between entries of a six-entry string
 * table, which the companion decodes from two packed segments on class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem

data class ResolvedItem2(val source: Channel?, val payload: ToolboxItem, val group: ItemGroup?) {
  fun describe(): String {
    // A null source shows as the text null through the safe call, and the item's own describe
    // supplies the rest.
    return "${strings[2]}${source?.channelId}${strings[3]}${payload.describe()}}"
  }

  override fun toString(): String {
    return "${strings[1]}${source}${strings[4]}${payload}${strings[0]}${group}"
  }

  override fun hashCode(): Int {
    // A null source or group adds 0 to the hash, keeping it consistent with equals over the same
    // three fields.
    var result = source.hashCode()
    result = result * 31 + payload.hashCode()
    result = result * 31 + group.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    else if (other !is ResolvedItem2) return false
    return source == other.source && payload == other.payload && group == other.group
  }

  companion object {
    private val strings: Array<String> = Array(6) { "" }

    private fun splitChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 23).toChar()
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
          0 -> 52
          1 -> 42
          2 -> 48
          3 -> 24
          4 -> 59
          5 -> 85
          else -> 23
        }
        // For seed 16 at index 0 the mask is 16 xor 52 = 36, and index 7 reuses it.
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
      var chunkLength = '\n'
      var pos = -1
      l1@while (true) {
        // The first segment, starting with a 10-char chunk, decodes every chunk with seed 16
        // because continue@l1 resets it.
        var seed = 16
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
                chunkLength = '\r'
                pos = -1
              }
            }
          }
          // After the first segment runs out, chunks of the second segment, starting at length 13,
          // decode with seed 7 until break@l1.
          seed = 7
          pos++
          chunk = s.substring(pos, pos + chunkLength.code)
          j = 0
        }
      }
    }
  }
}
