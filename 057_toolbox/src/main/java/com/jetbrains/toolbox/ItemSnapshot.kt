/*
 * Pairs a list of parsed projects with the lastModified time of the file they came from;
 * CompositeItemSource stores these in the project cache keyed by file path and compares the
 * timestamp with the file's own to decide whether to parse it again. equals and hashCode use both
 * fields, and toString joins them with labels from a string table that is decoded once for the
 * class.
 */
package com.jetbrains.toolbox

class ItemSnapshot(val items: List<Project>, val lastModified: Long) {
  override fun equals(other: Any?): Boolean {
    val markers = CallMarkers.descriptors
    if (this === other) return true
    // When CallMarkers.descriptors is non-null, otherClass is null, so only the same instance
    // compares equal.
    val otherClass = if (other != null && markers == null) other.javaClass else null
    if (javaClass != otherClass) return false
    other as ItemSnapshot
    if (items != other.items) return false
    if (lastModified != other.lastModified) return false
    return true
  }

  override fun hashCode(): Int {
    // Combines both fields with the multiplier 31, matching the fields that equals checks.
    var result = items.hashCode()
    result = 31 * result + lastModified.hashCode()
    return result
  }

  override fun toString(): String {
    return "${stringTable[3]}$items${stringTable[0]}$lastModified"
  }

  companion object {
    /**
     * Decoded the same way as in CompositeItemSource, but with a four-entry table and its own
     * keys, chunk lengths and masks.
     */
    private val stringTable: Array<String> = decodeStringTable()

    // the table is stored as two encoded blobs, each a sequence of length-prefixed chunks
    private fun decodeStringTable(): Array<String> {
      val table = Array(4) { "" }
      var index = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 15
      var pos = -1
      var key = 112
      var secondBlob = false
      while (true) {
        pos++
        table[index++] = decode(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = blob[pos].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        blob = ""
        length = blob.length
        chunkLength = 8
        pos = -1
        key = 84
      }
      return table
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-character chunks get the extra XOR, here with 0x15.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 119
          1 -> 2
          2 -> 89
          3 -> 100
          4 -> 22
          5 -> 18
          else -> 21
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
