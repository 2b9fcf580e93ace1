/*
 * Wraps a read-only string map with lookup, merging and map-based equality. Its companion decodes
 * a three-entry string table from one length-prefixed segment at class load.
 */
package com.jetbrains.toolbox

class StringProperties(private val entries: Map<String, String> = mapOf()){
  /**
   * Returns null when the name has no entry.
   */
  fun lookup(name: String): String? = entries[name]

  fun merge(other: StringProperties): StringProperties {
    // Map plus builds a new map in which keys also present in other take other's value, so neither
    // instance changes.
    return StringProperties(entries + other.entries)
  }

  override fun hashCode(): Int {
    return entries.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    else if (other !is StringProperties) return false
    return entries == other.entries
  }

  companion object {
    private val strings: Array<String> = Array(3) { "" }

    private fun splitChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 80).toChar()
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
          0 -> 1
          1 -> 68
          2 -> 61
          3 -> 62
          4 -> 13
          5 -> 99
          else -> 80
        }
        // For seed 75 at index 0 the mask is 75 xor 1 = 74, and the seven keys repeat from index
        // 7.
        val decoded: Int = ch.code xor (decodeIndex xor key)
        chars[index] = decoded.toChar()
        index++
      }
      return String(chars).intern()
    }

    init {
      // Decodes the string table; each chunk is preceded by its length
      var i = 0
      var s = ""
      var length = s.length
      // The first chunk is 3 chars long; each later length comes from the char after the previous
      // chunk.
      var chunkLength = '\u0003'
      var pos = -1
      do {
        pos++
        val chunk = s.substring(pos, pos + chunkLength.code)
        val decoded = decodeString(75, splitChars(chunk))
        strings[i++] = decoded
        pos += chunkLength.code
        if (pos < length) chunkLength = s[pos]
      } while (pos < length)
    }
  }
}
