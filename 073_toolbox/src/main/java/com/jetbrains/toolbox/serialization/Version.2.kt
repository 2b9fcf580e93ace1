/*
 * Represents a version string that is split into VersionPart pieces once, at construction, using a
 * separator regex taken from a string table the companion object builds at class load. Ordering
 * compares parts pairwise and then by part count, while equality, hashing and text use only the
 * raw string.
 */
package com.jetbrains.toolbox.serialization

class Version(private val raw: String) : Comparable<Version> {
  val parts: List<VersionPart> = this.parse(this.raw)

  override fun compareTo(other: Version): Int {
    // zip stops at the shorter list, so any extra trailing parts are weighed only below.
    for ((mine, theirs) in this.parts.zip(other.parts)) {
      val versionPart: Int = mine.compareTo(theirs)

      if (versionPart != 0) {
        return versionPart
      }
    }
    // When every shared part matches, the version with more parts sorts later: with two and three
    // parts this returns 2 - 3 = -1.
    return this.parts.size - other.parts.size
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing javaClass rejects null and subclasses, which keeps equals symmetric.
    if (this.javaClass != other?.javaClass) return false

    other as Version
    return (this.raw == other.raw)
  }

  val firstComponent: String
    get() = raw.split(*charArrayOf()).first()

  override fun hashCode(): Int {
    return this.raw.hashCode()
  }

  override fun toString(): String {
    return this.raw
  }

  /**
   * A limit of 0 places no cap on the number of pieces.
   */
  private fun parse(v: String) = separator.split(v, 0).map { VersionPart.parse(it) }

  companion object {
    private val strings: Array<String?> = decodeStrings()
    private val separator = Regex(strings[3]!!)
    /**
     * Declared after separator because constructing a Version parses with separator, which would
     * still be null if this ran first.
     */
    val EMPTY: Version = Version("")

    // Builds the encoded string table from two length-prefixed blocks.
    private fun decodeStrings(): Array<String?> {
      val table = arrayOfNulls<String>(4)
      val count = decodeBlock("", 'L'.code, 87, table, 0)
      // The second block fills the table starting at the slot after the first block's last entry.
      decodeBlock("", '\u0005'.code, 68, table, count)
      return table
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        // Steps past the length char; starting index at -1 makes the first chunk begin at 0.
        index++
        table[count++] = decode(key, mask(block.substring(index, index + length)))
        index += length
        if (index >= block.length) return count
        // The char at index holds the next chunk's length.
        length = block[index].code
      }
    }

    private fun mask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-char chunks get an extra xor with 4 before the keyed decode.
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 24
          1 -> 127
          2 -> 11
          3 -> 93
          4 -> 120
          5 -> 34
          else -> 4
        }
        // With key 87 at i = 8, i % 7 is 1, so salt is 127 and the char is xored with 87 xor 127 =
        // 40.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // intern returns one shared instance for equal strings.
      return String(chars).intern()
    }
  }

}
