/*
 * An immutable value for one progress state, overall or per task, whose children make it a tree.
 * Equality and hashing cover every field, children included, so two snapshots are equal only when
 * the whole tree matches.
 */
package com.jetbrains.toolbox

data class ProgressSnapshot(val id: String, val title: String, val description: String, val current: Long, val total: Long, val remainingMillis: Long, val state: ProgressMode, val cancellable: Boolean,
                            val flagged: Boolean, val group: String, val children: List<ProgressSnapshot>) {
  /**
   * Alternates decoded labels with field values; children print through the list's own toString,
   * which recurses into each child.
   */
  override fun toString(): String =
    strings[10] + id +
    strings[3] + title +
    strings[12] + description + strings[13] + current +
    strings[9] + total +
    strings[7] + remainingMillis +
    strings[11] + state +
    strings[14] + cancellable +
    strings[8] + flagged +
    strings[6] + group +
    strings[0] + children + ""

  /**
   * Folds every field in declaration order with multiplier 31, booleans counting as 1 or 0, so it
   * agrees with the fields compared in equals.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + description.hashCode()
    result = 31 * result + current.hashCode()
    result = 31 * result + total.hashCode()
    result = 31 * result + remainingMillis.hashCode()
    result = 31 * result + state.hashCode()
    result = 31 * result + (if (cancellable) 1 else 0)
    result = 31 * result + (if (flagged) 1 else 0)
    result = 31 * result + group.hashCode()
    result = 31 * result + children.hashCode()
    return result
  }

  /**
   * Reference identity short-circuits; otherwise every field must match, with children compared
   * element by element through List equality.
   */
  override fun equals(other: Any?): Boolean = if (this === other) true else (other is ProgressSnapshot && id == other.id && title == other.title && description == other.description && current == other.current && total == other.total && remainingMillis == other.remainingMillis && state == other.state && cancellable == other.cancellable && flagged == other.flagged && group == other.group && children == other.children)

  companion object {
    // Strings are stored encrypted and decoded when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Size 17 must hold every chunk from both blobs, because the unchecked cast leaves any
      // unfilled slot null.
      val decoded = arrayOfNulls<String>(17)
      val next = decodeBlob("", 14, 91, decoded, 0)
      decodeBlob("", 4, 20, decoded, next)
      return decoded as Array<String>
    }

    // Every chunk after the first is preceded by a char holding its length.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      // Fills slots from start and returns the next free index after the last chunk.
      while (true) {
        out[index++] = unmask(key, toMaskedChars(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return index
        length = blob[pos].code
        pos++
      }
    }

    private fun toMaskedChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only one-char chunks receive the extra fixed XOR.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
      }
      return chars
    }

    // Each char is XORed with the key combined with a salt picked by its position modulo 7, and
    // the result is interned.
    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 17
          1 -> 33
          2 -> 37
          3 -> 119
          4 -> 72
          5 -> 90
          else -> 63
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
