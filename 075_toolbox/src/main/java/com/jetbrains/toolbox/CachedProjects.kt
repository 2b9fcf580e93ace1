/*
 * Holds a project list together with its last-modified time and gives it value semantics: equality
 * and hashing use both fields, and toString joins them with labels from a string table that the
 * companion builds once, when the class loads.
 */
package com.jetbrains.toolbox

/**
 * Represents a cached list of projects and the time it was last modified.
 */
class CachedProjects(val projects: List<ProjectInfo>,
                     val lastModified: Long) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CachedProjects) return false
    return projects == other.projects && lastModified == other.lastModified
  }

  override fun hashCode(): Int {
    // Uses the usual 31-multiplier combination, so any two instances that equals treats as equal
    // also hash equal.
    return 31 * projects.hashCode() + lastModified.hashCode()
  }

  override fun toString(): String {
    return "${STRINGS[2]}$projects${STRINGS[1]}$lastModified"
  }

  companion object {
    // Encoded string table, decoded when the class is loaded.
    private val STRINGS: Array<String?> = decodeStrings()

    private fun decodeStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var key = 10
      var length = 'K'.toInt()
      var pos = 0
      while (true) {
        // Entries are read as length-prefixed runs: the char after each run gives the next run's
        // length, and the key changes once before the table is returned.
        strings[count++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos < data.length) {
          length = data[pos].toInt()
          pos++
        } else if (key == 10) {
          // second block of the table
          data = ""
          key = 108
          length = 26
          pos = 0
        } else {
          return strings
        }
      }
    }

    private fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x4e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mix = when (index % 7) {
          0 -> 63
          1 -> 17
          2 -> 45
          3 -> 41
          4 -> 70
          5 -> 17
          else -> 78
        }
        // Each char is XORed with the key combined with a mix value that repeats every seven
        // positions, and intern makes equal results share one instance.
        chars[index] = (chars[index].toInt() xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
