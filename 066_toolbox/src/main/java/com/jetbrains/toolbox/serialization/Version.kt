/*
 * Wraps a version string and splits it with a delimiter regex taken from a private string table.
 * VersionPartParser turns each piece into a Setting, so versions order piece by piece. Equality
 * and hashing use only the raw source string, so two sources whose parts compare equal can have
 * compareTo return 0 while equals is false.
 */
package com.jetbrains.toolbox.serialization

import kotlin.b.d

internal class Version(private val source: String) : Comparable<Version> {

  val parts: List<Setting>

  init {
    // Parsed once at construction; compareTo reads only this list, never the source.
    parts = parse(source)
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    val delimiter: Regex = Regex(strings[0x00])

    /**
     * Declared after strings and delimiter because building it runs parse, which reads delimiter
     * during companion initialization. Placed higher, it would read a field that is not yet set.
     */
    @JvmStatic
    val empty = Version("")

    // Builds the string table from its two packed segments
    private fun decodeStrings(): Array<String> {
      val ret: Array<String> = Array(4) { "" }

      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = '\u0010'.code
      var position = -1
      var key = 81
      var lastSegment = false

      while (true) {
        position++
        val chunk = data.substring(position, position + chunkLength)
        ret[count++] = decrypt(key, unmask(chunk))

        position += chunkLength
        // The char after each chunk gives the next chunk's length.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastSegment) break

        data = ""
        dataLength = data.length
        chunkLength = '\u0005'.code
        position = -1
        key = 95
        lastSegment = true
      }

      return ret
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x34).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 71
          1 -> 55
          2 -> 109
          3 -> 126
          4 -> 27
          5 -> 71
          else -> 52
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  val normalized: String
    get() = source.split(*charArrayOf()).d()

  override fun compareTo(other: Version): Int {
    // zip stops at the shorter list. A NumericPart facing a TextPart at the same position yields
    // 1.
    for (pair in this.parts.zip(other.parts)) {
      val cmp = pair.first.compareTo(pair.second)
      if (cmp != 0) return cmp
    }
    // Parts [1, 2] against [1, 2, 0] tie on both pairs, then 2 - 3 = -1, so the shorter version
    // ranks lower.
    return this.parts.size - other.parts.size
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (this.javaClass != other?.javaClass) return false

    if (this.source != (other as Version).source) return false

    return true
  }

  override fun hashCode(): Int {
    return source.hashCode()
  }

  override fun toString(): String {
    return source
  }

  /**
   * Splits the version at the delimiter and parses each piece.
   */
  private fun parse(v: String): List<Setting> = delimiter.split(v).map { VersionPartParser.parsePart(it) }
}
